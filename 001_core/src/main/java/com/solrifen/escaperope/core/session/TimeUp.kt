/*
 * Suspends until the due mark is reached; returns at once if it has already passed.
 */
package com.solrifen.escaperope.core.session

import kotlin.time.ComparableTimeMark
import kotlinx.coroutines.delay

internal suspend fun timeUp(due: ComparableTimeMark) {
    delay(due.remaining())
}
