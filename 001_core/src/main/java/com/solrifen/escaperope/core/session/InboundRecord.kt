package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.ErrorCode
import com.solrifen.escaperope.core.protocol.message.TransferId

/**
 * Everything needed to pick an inbound transfer back up after the connection drops:
 * the offer the sender made, the transfer's state, and whether it is paused.
 * Kept per (sender, transferId).
 */
data class InboundRecord(
    val sender: DeviceId,
    val offer: ControlMessage.Offer,
    val state: State,
    /** When this record last moved. */
    val lastActivity: Long,
    val heldBytes: Long = 0,
    /**
     * Two pause switches. [pausedHere] is this device's wish; [pausedBySender] is the sender's pause.
     */
    val pausedHere: Boolean = false,
    val pausedBySender: Boolean = false,
    /**
     * When the first switch went on; null while neither is. [lastActivity] freezes while either
     * switch is on.
     */
    val pausedSince: Long? = null,
) {
    /**
     * Derived from the offer, so a record and its offer can never disagree on which transfer they
     * name.
     */
    val transferId: TransferId get() = offer.transferId

    /** The user paused this side, or the sender did, or both. */
    val isPaused: Boolean get() = pausedHere || pausedBySender

    /** A switch flipped: freeze the clock when the first goes on, thaw it when the last goes off. */
    internal fun holding(now: Long, here: Boolean = pausedHere, bySender: Boolean = pausedBySender): InboundRecord {
        // The new combined pause state; compared with the current one to tell a first switch on
        // from a last switch off.
        val held = here || bySender
        // Example: paused at 100 and unpaused at 250 leaves pausedSince null and lastActivity 250,
        // so paused time never counts as idle. Turning the second switch on keeps the first start
        // time.
        return copy(
            pausedHere = here,
            pausedBySender = bySender,
            pausedSince = if (held) pausedSince ?: now else null,
            lastActivity = if (isPaused && !held) now else lastActivity,
        )
    }

    /**
     * Only InProgress is worth resuming; the others keep the result until the record is removed.
     */
    sealed interface State {
        /** Still being received. */
        data object InProgress : State

        /** The transfer is settled. */
        data object Completed : State

        /** The transfer was cancelled. */
        data object Cancelled : State

        /** Died of [code]. */
        data class Failed(val code: ErrorCode) : State
    }
}
