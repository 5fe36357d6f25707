package com.solrifen.escaperope.ui.questions

import androidx.compose.runtime.Composable
import com.solrifen.escaperope.core.session.PromptRequest
import com.solrifen.escaperope.ui.PreviewData

@Composable
private fun OfferQuestionPreview() {
    // A folder offer with both clipboard and text false, so the preview shows the file manifest
    // path.
    val request = PromptRequest(
        fingerprint = PreviewData.stranger.id,
        deviceName = "Pixel 10",
        isClipboard = false,
        isText = false,
        isFolder = true,
        manifest = PreviewData.fileOffer,
    )
    // Empty callbacks: the preview only renders and never answers.
    OfferQuestion(request, onAccept = {}, onRefuse = {})
}

@Composable
private fun SendConfirmationQuestionPreview() {
    // Shows the stranger's presentation with no-op answers.
    SendConfirmationQuestion(PreviewData.stranger.shown, onConfirm = {}, onRefuse = {})
}
