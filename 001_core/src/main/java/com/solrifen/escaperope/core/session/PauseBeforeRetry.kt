package com.solrifen.escaperope.core.session

import kotlin.time.Duration
import kotlinx.coroutines.delay

/**
 * Pauses for [rest] before the next attempt.
 */
internal suspend fun pauseBeforeRetry(rest: Duration) = delay(rest)
