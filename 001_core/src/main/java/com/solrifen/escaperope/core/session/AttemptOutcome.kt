package com.solrifen.escaperope.core.session

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Runs [running] to its outcome.
 *
 * Its state is mirrored into the progress, and an accept into recipientAccepted, only while
 * [shown] is set.
 */
internal suspend fun TransferSender.attemptOutcome(running: SenderSession, shown: Boolean): OutboundOutcome =
    coroutineScope {
        // The collector still starts when not shown, but does nothing and finishes at once.
        val mirror = launch {
            if (shown) running.state.collect {
                mutableProgress.value = SendProgress.Connected(it)
                if (transfer.acceptedBefore) mutableRecipientAccepted.value = true
            }
        }

        // Drops the session once it has stayed paused for too long.
        val limit = launch { dropWhenPausedTooLong(running) }

        // Both watchers run beside this call and stop once it returns, whatever the outcome.
        val outcome = running.run()

        mirror.cancel()
        limit.cancel()
        outcome
    }
