/*
 * Suspends until the given Deferred completes; await rethrows if it failed or was cancelled.
 */
package com.solrifen.escaperope.core.session

import kotlinx.coroutines.Deferred

private suspend fun awaitHeard(news: Deferred<Unit>) =
    news.await()
