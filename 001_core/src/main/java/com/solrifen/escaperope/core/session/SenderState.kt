package com.solrifen.escaperope.core.session

/**
 * Where one outgoing send is.
 */
sealed interface SenderState {
    /** The offer is being confirmed. */
    data object Confirming : SenderState

    /** Waiting for the receiver to answer the offer. */
    data object AwaitingAnswer : SenderState

    /** [sentBytes] of [totalBytes] have been sent so far. */
    data class Sending(val sentBytes: Long, val totalBytes: Long) : SenderState

    /** Sending finished; waiting for the receiver's verdict. */
    data object AwaitingCompletion : SenderState

    /** Terminal state holding the [OutboundOutcome] of the send. */
    data class Ended(val outcome: OutboundOutcome) : SenderState
}
