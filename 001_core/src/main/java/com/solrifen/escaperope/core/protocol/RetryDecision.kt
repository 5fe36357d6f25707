package com.solrifen.escaperope.core.protocol

import kotlin.time.Duration

/**
 * What the reconnect loop does next: probe again after a [Wait], or stop with a [GiveUp].
 */
sealed interface RetryDecision {
    /** Probe again after [delay]. */
    data class Wait(val delay: Duration) : RetryDecision

    /** Stop retrying, for [reason]. */
    data class GiveUp(val reason: GiveUpReason) : RetryDecision
}
