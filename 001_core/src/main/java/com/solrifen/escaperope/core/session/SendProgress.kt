package com.solrifen.escaperope.core.session

/**
 * Observable sender state. Final outcome values remain [SendResult].
 *
 * - [Waiting] no client is connected yet.
 * - [Connected] client connected; wire phase tracked via [SenderState].
 * - [Ended] terminal; check [Ended.result] for the outcome.
 */
sealed interface SendProgress {
  data object Connecting : SendProgress
  data class Connected(val state: SenderState) : SendProgress
  data object Waiting : SendProgress
  /**
   * Terminal. The outcome is kept in result data, so each SendResult does not need its own
   * progress state.
   */
  data class Ended(val result: SendResult) : SendProgress
}
