package com.solrifen.escaperope.core.session

import kotlin.jvm.internal.Ref
import kotlin.time.ComparableTimeMark

/**
 * Waits for the retry due at [due] while paused, no earlier than [ended] plus the earliest wake,
 * and reports through [woke] what the wait answered.
 */
private suspend fun TransferSender.awaitRetryWhilePaused(
    woke: Ref.BooleanRef,
    due: ComparableTimeMark,
    ended: ComparableTimeMark,
    pausedUntil: Ref.ObjectRef<ComparableTimeMark?>,
) {
    // The last argument is true only while no pause end is recorded in pausedUntil.
    woke.element = waitWhilePaused(
        due,
        ended + retryTiming.earliestWake,
        pausedUntil.element == null,
    )
}
