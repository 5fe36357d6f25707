package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.protocol.ProtocolLimits
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.message.NotificationPayload
import com.solrifen.escaperope.core.protocol.message.OfferItem

/**
 * Text as an outgoing item, or null if it is empty or larger than 1 MiB once encoded.
 */
internal fun textContent(text: String): OutgoingContent? {
    val bytes = text.encodeToByteArray()
    // The limit counts encoded bytes, not characters, so non-ASCII text reaches 1 MiB (1,048,576
    // bytes) sooner than its length suggests.
    if (bytes.isEmpty() || bytes.size > ProtocolLimits.MAX_TEXT_SIZE) return null
    return OutgoingContent(
        item = OfferItem(kind = ItemKind.Text, size = bytes.size.toLong()),
        source = BytesItem(bytes),
    )
}

/**
 * A notification as an outgoing item, or null if its encoding is larger than 256 KiB.
 */
internal fun notificationContent(notification: NotificationPayload): OutgoingContent? {
    val bytes = notification.encode()
    // An empty notification is allowed here, unlike empty text; the 256 KiB cap is 262,144 encoded
    // bytes.
    if (bytes.size > ProtocolLimits.MAX_NOTIFICATION_SIZE) return null
    return OutgoingContent(
        item = OfferItem(kind = ItemKind.Notification, size = bytes.size.toLong()),
        source = BytesItem(bytes),
    )
}
