/*
 * Builds the handshake JSON object that describes the sender and reads one back. encode writes it
 * with writeJsonObject, and fittedTo calls encode repeatedly to shorten only the name until the
 * bytes fit a budget. parse reads the bytes with StrictJson and checks the maxRecord range. It
 * turns any JsonViolation into Parsed.Fatal, so malformed input gives a result instead of an
 * exception.
 */
package com.solrifen.escaperope.core.protocol.message

import com.solrifen.escaperope.core.protocol.ProtocolLimits
import com.solrifen.escaperope.core.protocol.json.JsonValue
import com.solrifen.escaperope.core.protocol.json.JsonViolation
import com.solrifen.escaperope.core.protocol.json.StrictJson
import com.solrifen.escaperope.core.protocol.json.array
import com.solrifen.escaperope.core.protocol.json.integer
import com.solrifen.escaperope.core.protocol.json.text
import com.solrifen.escaperope.core.protocol.json.violation
import com.solrifen.escaperope.core.protocol.json.writeJsonObject
import com.solrifen.escaperope.core.protocol.text.dropLastCodePoint
import com.solrifen.escaperope.core.protocol.text.takeCodePoints
import com.solrifen.escaperope.core.protocol.text.utf8Size

/** Handshake message describing the sender. */
data class Hello(
    val name: String,
    val platform: String,
    val app: String,
    val maxRecord: Int,
    val accepts: Set<ItemKind>,
) {
    fun encode(): ByteArray = writeJsonObject {
        text("name", name)
        text("platform", platform)
        text("app", app)
        integer("maxRecord", maxRecord.toLong())
        // Kinds are written in ItemKind declaration order rather than set order, so {Text, File}
        // always encodes as ["file", "text"].
        texts("accepts", ItemKind.entries.filter { it in accepts }.map(ItemKind::wireName))
    }

    /** Returns this hello with the name shortened so the encoded message fits [maxBytes]. */
    internal fun fittedTo(maxBytes: Int): Hello {
        // Caps the name first by code point count, then by removing one trailing code point at a
        // time until its UTF-8 size is within the byte limit.
        var bounded = name.takeCodePoints(ProtocolLimits.MAX_DEVICE_NAME_SCALARS)
        while (bounded.utf8Size > ProtocolLimits.MAX_DEVICE_NAME_BYTES) {
            bounded = bounded.dropLastCodePoint()
        }
        var fitted = copy(name = bounded)
        // Only the name is shortened, so if platform and app alone exceed maxBytes, the name
        // empties and the call throws.
        while (fitted.encode().size > maxBytes) {
            if (fitted.name.isEmpty()) {
                throw IllegalArgumentException("Hello does not fit in a handshake message")
            }
            fitted = fitted.copy(name = fitted.name.dropLastCodePoint())
        }
        return fitted
    }

    companion object {
        fun parse(payload: ByteArray): Parsed<Hello> = try {
            val json = StrictJson.readObject(payload)
            val record = json.integer("maxRecord")
            // Rejects the record size before the toInt conversion below runs.
            if (record !in ProtocolLimits.MIN_MAX_RECORD..ProtocolLimits.MAX_MAX_RECORD) violation("maxRecord out of range")
            // A non-string entry fails the whole message, while unknown names map to null and are
            // dropped; duplicates collapse in toSet.
            val accepts = json.array("accepts").mapNotNull { entry ->
                val wire = (entry as? JsonValue.Text)?.value ?: violation("accepts entry is not a string")
                // Unknown kinds are ignored.
                ItemKind.fromWireName(wire)
            }
            Parsed.Valid(
                Hello(
                    name = json.text("name"),
                    platform = json.text("platform"),
                    app = json.text("app"),
                    maxRecord = record.toInt(),
                    accepts = accepts.toSet(),
                ),
            )
        } catch (violation: JsonViolation) {
            // A violation without a message still yields a fatal result with generic text.
            Parsed.Fatal(violation.message ?: "invalid message")
        }
    }
}
