package com.solrifen.escaperope.shared.app

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.session.Paused

/** A transfer that is waiting, with the controls to pause, resume or cancel it. */
class WaitingTransfer internal constructor(
    val id: String,
    val sender: DeviceId,
    val deviceName: String,
    val offer: ControlMessage.Offer,
    val heldBytes: Long,
    val totalBytes: Long,
    /** When it began waiting. */
    val since: Long,
    /** Set when the transfer is paused. */
    val paused: Paused?,
    private val hold: (Boolean) -> Unit,
    private val stop: () -> Unit,
) {
    /** Set this transfer aside. */
    fun pause() = hold(true)

    /** Let it continue. */
    fun resume() = hold(false)

    /** Cancel this transfer. */
    fun cancel() = stop()
}
