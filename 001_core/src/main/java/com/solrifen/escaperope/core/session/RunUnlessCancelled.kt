package com.solrifen.escaperope.core.session

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

/**
 * True when [body] ran out on its own; false when [TransferSender.cancelledLocally] took it away first.
 */
internal suspend fun TransferSender.runUnlessCancelled(body: suspend () -> Unit): Boolean =
    coroutineScope {
        // Running body in a child lets select race its end against local cancellation.
        val launched = launch { LaunchedBody(body).invoke() }
        select<Boolean> {
            // If body throws, the failure cancels this coroutineScope, so the call rethrows
            // instead of answering true.
            launched.onJoin { bodyFinished() }
            // Whichever finishes first decides the result. The cancel after it stops body only if
            // cancellation won.
            cancelledLocally.onAwait { bodyFinished(it) }
        }.also { launched.cancel() }
    }
