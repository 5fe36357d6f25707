/*
 * Suspends forever when news isn't heeded; otherwise calls news(), then waits out whatever remains
 * before earliest.
 */
package com.solrifen.escaperope.core.session

import kotlin.time.ComparableTimeMark
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay

internal suspend fun TransferSender.awaitNewsIfHeeded(heedNews: Boolean, earliest: ComparableTimeMark) {
    if (!heedNews) awaitCancellation()
    news()
    delay(earliest.remaining())
}
