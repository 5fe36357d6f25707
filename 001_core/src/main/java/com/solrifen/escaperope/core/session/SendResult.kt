package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.message.DeclineReason
import com.solrifen.escaperope.core.protocol.message.ErrorCode

/**
 * Every distinct way a send can end.
 */
sealed interface SendResult {
    /** The send finished successfully. */
    data object Completed : SendResult

    /** The receiver declined the send for [reason]. */
    data class Declined(val reason: DeclineReason) : SendResult

    /** The send was cancelled; [byPeer] tells whether the receiver cancelled it. */
    data class Cancelled(val byPeer: Boolean) : SendResult

    /** The peer does not support the offer protocol. */
    data object NotSupported : SendResult

    /** The peer's protocol version is incompatible; [peerIsOlder] tells which side is older. */
    data class Incompatible(val peerIsOlder: Boolean) : SendResult

    /** The receiver's answer could not be verified. */
    data object CouldNotVerify : SendResult

    /** The receiver could not be reached. */
    data object CouldNotReach : SendResult

    /** The transfer was interrupted mid-flight. */
    data object Interrupted : SendResult

    /** No completion arrived in time — the file may or may not have been delivered. */
    data object MayHaveBeenDelivered : SendResult

    /** The send failed with [code]; [byPeer] tells whether the error came from the peer. */
    data class Failed(val code: ErrorCode, val byPeer: Boolean) : SendResult
}
