package com.solrifen.escaperope.core.session

/**
 * The seam that asks the user "accept?" once the Offer arrives. Returns `true` when the user
 * accepts.
 */
fun interface Prompter {
  /**
   * @param request the offered items + sender identity + caution signals ([PromptRequest])
   * @return `true` = accept
   */
  suspend fun ask(request: PromptRequest): Boolean
}
