/*
 * Invoking with a coroutine scope runs the wrapped suspend action directly.
 */
package com.solrifen.escaperope.shared.app

import kotlinx.coroutines.CoroutineScope

internal class BackgroundWork(private val work: suspend () -> Unit) {
    suspend operator fun invoke(scope: CoroutineScope) = work()
}
