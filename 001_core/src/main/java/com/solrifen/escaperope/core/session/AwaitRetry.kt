package com.solrifen.escaperope.core.session

import kotlin.jvm.internal.Ref
import kotlin.time.ComparableTimeMark

/**
 * Waits for the retry due at [due], no earlier than [ended] plus the earliest wake, and reports
 * through [woke] what the wait answered.
 */
private suspend fun TransferSender.awaitRetry(
    woke: Ref.BooleanRef,
    due: ComparableTimeMark,
    ended: ComparableTimeMark,
) {
    // A retry never wakes sooner than the earliest wake after the attempt ended.
    woke.element = waitForRetry(due, ended + retryTiming.earliestWake)
}
