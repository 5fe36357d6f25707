package com.solrifen.escaperope.ui.questions

import androidx.compose.runtime.Composable
import com.solrifen.escaperope.core.session.PromptRequest
import com.solrifen.escaperope.ui.PreviewData

/**
 * Goes through OfferQuestion, so the sheet wrapper shows as well as the content.
 */
@Composable
private fun OfferQuestionPreview() {
    // A file offer from a device not known yet, so the preview shows the file list and the
    // new-device note.
    val request = PromptRequest(
        deviceId = PreviewData.stranger.id,
        deviceName = "Pixel 10",
        isKnown = false,
        isVerified = false,
        nameUsedByAnotherDevice = false,
        offer = PreviewData.fileOffer,
    )
    // Empty callbacks: the preview only renders and never answers.
    OfferQuestion(request, onAccept = {}, onDecline = {})
}

/**
 * Uses the full sheet rather than SendConfirmationContent alone.
 */
@Composable
private fun SendConfirmationQuestionPreview() {
    // Shows the stranger's presentation with no-op answers.
    SendConfirmationQuestion(PreviewData.stranger.shown, onConfirm = {}, onRefuse = {})
}
