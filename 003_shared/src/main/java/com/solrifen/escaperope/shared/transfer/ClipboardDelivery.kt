package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.NotificationPayload
import com.solrifen.escaperope.core.session.StorageException
import java.awt.HeadlessException
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * The desktop's delivery of text and notifications.
 *
 * Text is copied to the clipboard and the user is told so; a notification is passed on
 * to [DeliveryNotices].
 */
class ClipboardDelivery(
    private val notices: DeliveryNotices,
    private val copy: (String) -> Unit,
) : Delivery {

    /**
     * The default copier targets the system clipboard, while the other constructor lets a
     * different copier stand in for it.
     */
    constructor(notices: DeliveryNotices) : this(notices, ::copyToSystemClipboard)

    override suspend fun text(sender: DeviceId, text: String) {
        try {
            // Only an IllegalStateException becomes a StorageException; other failures from copy
            // pass through unchanged.
            copy(text)
        } catch (e: IllegalStateException) {
            // No usable clipboard in this environment.
            throw StorageException("the clipboard is not available", e)
        }
        // The user is told only after the copy succeeded, so a failed copy never shows a copied
        // notice.
        notices.textCopied(sender)
    }

    override suspend fun notification(sender: DeviceId, notification: NotificationPayload) =
        notices.notification(sender, notification)
}

/**
 * Copies [text] to the system clipboard; a headless host is reported as an
 * [IllegalStateException].
 */
private fun copyToSystemClipboard(text: String) {
    try {
        Toolkit.getDefaultToolkit().systemClipboard
            .setContents(StringSelection(text), null)
    } catch (e: HeadlessException) {
        // Rewrapped so text() can catch one exception type whichever copier is in use.
        throw IllegalStateException(e)
    }
}
