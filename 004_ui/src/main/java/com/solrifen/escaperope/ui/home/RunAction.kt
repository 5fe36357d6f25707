/*
 * Suspends until the given action finishes, then returns Unit to the caller.
 */
package com.solrifen.escaperope.ui.home

internal suspend fun runAction(action: suspend () -> Unit) = action()
