package com.solrifen.escaperope.ui.questions

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.solrifen.escaperope.shared.app.EscapeRope

/**
 * Shows the first undecided question: a pending send confirmation, or else,
 * when [offers] is on, the first pending prompt of the app.
 */
@Composable
fun Questions(app: EscapeRope, confirmations: SendConfirmations, offers: Boolean = true) {
    // Only the head of each list is shown; answering it removes it, so the next one appears on the
    // following recomposition.
    val confirmation = confirmations.pending.collectAsStateWithLifecycle().value.firstOrNull()
    val prompt = app.prompts.pending.collectAsStateWithLifecycle().value.firstOrNull()
        .takeIf { offers }
    when {
        // A pending confirmation always wins over a prompt, since a send is suspended waiting on
        // it.
        confirmation != null -> SendConfirmationQuestion(confirmation.device, confirmation::confirm, confirmation::refuse)
        prompt != null -> OfferQuestion(prompt.request, prompt::accept, prompt::decline)
    }
}
