package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.message.DeclineReason
import com.solrifen.escaperope.core.protocol.message.ErrorCode

/** What an inbound transfer resolved to, told to its `InboundTransfer`. */
sealed interface InboundOutcome {
    /** The peer's conversation was not a transfer at all. */
    data object NotATransfer : InboundOutcome

    /** Declined, for [reason]. */
    data class Declined(val reason: DeclineReason) : InboundOutcome

    /** The sender took the Offer back. */
    data object Withdrawn : InboundOutcome

    /** The transfer finished. */
    data object Completed : InboundOutcome

    /** Cancelled by either side mid-transfer. [byPeer] is true for the sender's Cancel. */
    data class Cancelled(val byPeer: Boolean) : InboundOutcome

    /** The transfer died for [code]; [byPeer] is true when the sender reported it. */
    data class Failed(val code: ErrorCode, val byPeer: Boolean) : InboundOutcome

    /** The connection dropped before the transfer reached an end. */
    data object ConnectionLost : InboundOutcome
}
