package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.NotificationPayload

/**
 * What a completed transfer turns into at the destination.
 */
interface Delivery {

    /** Text has arrived. */
    suspend fun text(sender: DeviceId, text: String)

    /** A notification has arrived. */
    suspend fun notification(sender: DeviceId, notification: NotificationPayload)
}
