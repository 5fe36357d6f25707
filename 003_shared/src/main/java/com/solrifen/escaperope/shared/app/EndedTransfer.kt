package com.solrifen.escaperope.shared.app

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.session.InboundOutcome
import com.solrifen.escaperope.core.session.SendResult

/**
 * A finished transfer: its direction, the peer device, the offer, and the outcome
 * of receiving or sending it.
 */
class EndedTransfer internal constructor(
    val incoming: Boolean,
    val device: DeviceId?,
    val deviceName: String,
    val offer: ControlMessage.Offer,
    val received: InboundOutcome?,
    val sent: SendResult?,
)
