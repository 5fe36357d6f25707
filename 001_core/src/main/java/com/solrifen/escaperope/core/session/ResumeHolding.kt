/*
 * Waits for a holding not byMe when heldHere; otherwise suspends until the coroutine is cancelled.
 */
package com.solrifen.escaperope.core.session

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.first

internal suspend fun TransferSender.resumeHolding(heldHere: Boolean): Holding =
    if (heldHere) {
        transfer.holding.first { !it.byMe }
    } else {
        awaitCancellation()
    }
