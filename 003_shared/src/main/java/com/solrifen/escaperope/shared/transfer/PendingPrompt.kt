package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.session.PromptRequest
import kotlinx.coroutines.CompletableDeferred

/** One question on the queue, and the way to answer it. */
class PendingPrompt internal constructor(
    val request: PromptRequest,
    private val answer: CompletableDeferred<Boolean>,
) {
    /**
     * Only the first answer counts; complete ignores later calls, so a second accept or decline
     * changes nothing.
     */
    fun accept() {
        answer.complete(true)
    }

    fun decline() {
        answer.complete(false)
    }
}
