/*
 * Wraps a suspending body so a launched coroutine calls it through invoke.
 */
package com.solrifen.escaperope.core.session

internal class LaunchedBody(private val body: suspend () -> Unit) {
        suspend fun invoke() {
            body()
        }
}
