package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.message.ControlMessage

/** A session's state as seen from the receiver side. */
sealed interface ReceiverState {
  /** Waiting for the sender's Offer. */
  data object AwaitingOffer : ReceiverState

  /** Presented to the user and waiting for an accept/reject decision. */
  data class Deciding(val offer: ControlMessage.Offer) : ReceiverState

  /**
   * Accepted, receiving. [itemsCommitted] / [receivedBytes] are for displaying progress via
   * state.
   *
   * [paused] is the pause state, or null while running.
   */
  data class Receiving(
    val offer: ControlMessage.Offer,
    val itemsCommitted: Int,
    val receivedBytes: Long,
    val paused: Paused? = null,
  ) : ReceiverState

  /** Terminal. The reason (=outcome) is kept in data rather than becoming a separate state. */
  data class Ended(val outcome: InboundOutcome) : ReceiverState
}
