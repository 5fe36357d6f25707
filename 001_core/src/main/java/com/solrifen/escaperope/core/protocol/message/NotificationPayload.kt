/*
 * Carries one notification between peers as a JSON object. encode always writes appName and
 * postedAt, and writes title, text and icon through textIfPresent. parse reads the optional fields
 * back with textOrNull and wraps any JsonViolation as Parsed.Fatal. parse does not call cleaned,
 * so parsed strings keep their received length until cleaned is applied. cleaned trims appName,
 * title and text to ProtocolLimits sizes, leaving icon and postedAt unchanged.
 */
package com.solrifen.escaperope.core.protocol.message

import com.solrifen.escaperope.core.protocol.ProtocolLimits
import com.solrifen.escaperope.core.protocol.json.JsonViolation
import com.solrifen.escaperope.core.protocol.json.StrictJson
import com.solrifen.escaperope.core.protocol.json.integer
import com.solrifen.escaperope.core.protocol.json.text
import com.solrifen.escaperope.core.protocol.json.textOrNull
import com.solrifen.escaperope.core.protocol.json.writeJsonObject
import com.solrifen.escaperope.core.protocol.text.DisplayText

/** Notification data exchanged with a peer. */
data class NotificationPayload(
    val appName: String,
    val title: String? = null,
    val text: String? = null,
    val icon: String? = null,
    val postedAt: Long,
) {
    /** Returns a copy with the app name, title and text cleaned for display. */
    fun cleaned() = copy(
        appName = DisplayText.clean(appName, ProtocolLimits.MAX_NOTIFICATION_APP_NAME_SCALARS),
        title = title?.let { DisplayText.clean(it, ProtocolLimits.MAX_NOTIFICATION_TITLE_SCALARS) },
        text = text?.let { DisplayText.clean(it, ProtocolLimits.MAX_NOTIFICATION_TEXT_SCALARS, true) },
    )

    /**
     * Each optional field goes through textIfPresent, which receives the nullable value, while
     * appName and postedAt are always present.
     */
    fun encode(): ByteArray = writeJsonObject {
        text("appName", appName)
        textIfPresent("title", title)
        textIfPresent("text", text)
        textIfPresent("icon", icon)
        integer("postedAt", postedAt)
    }

    companion object {
        /**
         * A missing appName or postedAt raises a violation, but the three optional fields are read
         * with textOrNull.
         */
        fun parse(payload: ByteArray): Parsed<NotificationPayload> = try {
            val json = StrictJson.readObject(payload)
            Parsed.Valid(
                NotificationPayload(
                    appName = json.text("appName"),
                    title = json.textOrNull("title"),
                    text = json.textOrNull("text"),
                    icon = json.textOrNull("icon"),
                    postedAt = json.integer("postedAt"),
                ),
            )
        } catch (violation: JsonViolation) {
            // Any JSON violation becomes Fatal rather than propagating, and a null message is
            // replaced with generic text.
            Parsed.Fatal(violation.message ?: "invalid message")
        }
    }
}
