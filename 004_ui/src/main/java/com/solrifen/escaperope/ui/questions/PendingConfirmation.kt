package com.solrifen.escaperope.ui.questions

import com.solrifen.escaperope.shared.trust.DevicePresentation
import kotlinx.coroutines.CompletableDeferred

/** One in-flight send-confirmation: the device asked about and how to answer. */
class PendingConfirmation(
    val device: DevicePresentation,
    private val answer: CompletableDeferred<Boolean>,
) {
    /**
     * CompletableDeferred takes only the first answer; a later confirm or refuse is ignored.
     */
    fun confirm() {
        answer.complete(true)
    }

    /**
     * Completing with false lets the awaiting sender stop without sending.
     */
    fun refuse() {
        answer.complete(false)
    }
}
