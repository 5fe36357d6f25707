package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.message.DeclineReason
import com.solrifen.escaperope.core.protocol.message.ErrorCode

/**
 * How an outbound transfer ended. `byPeer` distinguishes "they did this" from "we did".
 * A lost connection carries the byte progress known when it happened, if any.
 */
sealed interface OutboundOutcome {
    data object Completed : OutboundOutcome
    /**
     * The reason given when an offer is refused, as a NewOfferPolicy returns it.
     */
    data class Declined(val reason: DeclineReason) : OutboundOutcome
    /**
     * byPeer is true when the peer cancelled, false when this side did.
     */
    data class Cancelled(val byPeer: Boolean) : OutboundOutcome
    /**
     * byPeer is true when the peer reported the error code, false when this side raised it.
     */
    data class Failed(val code: ErrorCode, val byPeer: Boolean) : OutboundOutcome

    /**
     * The connection was lost; [progress] is where the bytes stood, if known.
     */
    data class ConnectionLost(val progress: Long?) : OutboundOutcome

    /**
     * The peer doesn't support what was offered.
     */
    data object NotSupported : OutboundOutcome
}
