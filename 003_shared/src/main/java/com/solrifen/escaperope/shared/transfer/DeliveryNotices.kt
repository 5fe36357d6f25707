package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.NotificationPayload

/**
 * What the window learns about delivered text and notifications.
 */
interface DeliveryNotices {
    /** Text was copied; [sender] is who sent it. */
    fun textCopied(sender: DeviceId)

    /** A notification arrived from [sender]. */
    fun notification(sender: DeviceId, notification: NotificationPayload)
}
