package com.solrifen.escaperope.ui.questions

import com.solrifen.escaperope.shared.transfer.SendConfirmer
import com.solrifen.escaperope.shared.trust.DevicePresentation

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The send path's [SendConfirmer]: each confirmation is listed in [pending]
 * until it is answered. A send that is never answered keeps waiting.
 */
class SendConfirmations : SendConfirmer {

    private val state = MutableStateFlow<List<PendingConfirmation>>(emptyList())
    val pending: StateFlow<List<PendingConfirmation>> = state.asStateFlow()

    /**
     * Suspends until confirm or refuse completes the answer; cancelling the caller cancels the
     * wait.
     */
    override suspend fun confirm(device: DevicePresentation): Boolean {
        val answer = CompletableDeferred<Boolean>()
        // Each call gets its own entry, so removal by equality takes out this one even if the same
        // device asks twice.
        val confirmation = PendingConfirmation(device, answer)
        // Appended at the end, so confirmations are answered oldest first.
        state.update { it + confirmation }
        return try {
            answer.await()
        } finally {
            // Answered or cancelled, the confirmation leaves the list.
            state.update { it - confirmation }
        }
    }
}
