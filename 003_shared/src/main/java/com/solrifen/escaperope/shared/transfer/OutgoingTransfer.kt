package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.channel.HandshakeFailure
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.session.Paused
import com.solrifen.escaperope.core.session.SendProgress
import com.solrifen.escaperope.core.session.TransferSender
import kotlinx.coroutines.flow.StateFlow

/**
 * A transfer in flight, as the UI holds it: what it offers, its progress, and the way out.
 */
class OutgoingTransfer internal constructor(
    /** What is being offered. */
    val offer: ControlMessage.Offer,
    /** Who it is being sent to, for display. */
    val targetName: String,
    private val sender: TransferSender,
    /** The device it is being sent to, when known before connecting. */
    val peerId: DeviceId?,
) {
    /** Whether the send has ended, however it ended. */
    val isOver: Boolean get() = progress.value is SendProgress.Ended

    /** Live, and final when it settles. */
    val progress: StateFlow<SendProgress> get() = sender.progress

    /**
     * Why checking the receiver's key failed, if it did.
     */
    val handshakeFailure: HandshakeFailure? get() = sender.lastHandshakeFailure

    /**
     * Whether the transfer is paused. See [Paused].
     */
    val paused: StateFlow<Paused?> get() = sender.paused

    /** Stop sending. */
    fun cancel() = sender.cancel()

    /** Pause sending. */
    fun pause() = sender.pause()

    /** Carry on. */
    fun resume() = sender.resume()
}
