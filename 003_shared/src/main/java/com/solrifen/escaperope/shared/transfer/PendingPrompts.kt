package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.session.PromptRequest
import com.solrifen.escaperope.core.session.Prompter
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Questions waiting for an answer - the [Prompter] that talks to the screen.
 *
 * [ask] does not return until the user has answered.
 */
class PendingPrompts : Prompter {

    private val state = MutableStateFlow<List<PendingPrompt>>(emptyList())

    /** Newest last. */
    val pending: StateFlow<List<PendingPrompt>> = state.asStateFlow()

    override suspend fun ask(request: PromptRequest): Boolean {
        val answer = CompletableDeferred<Boolean>()
        val prompt = PendingPrompt(request, answer)
        // The prompt is queued before waiting so the screen can show it while ask is suspended.
        state.update { it + prompt }
        return try {
            // If the asking coroutine is cancelled, await throws and the finally block still
            // removes the prompt.
            answer.await()
        } finally {
            // However it ended - answered or cancelled - it leaves the queue.
            state.update { it - prompt }
        }
    }
}
