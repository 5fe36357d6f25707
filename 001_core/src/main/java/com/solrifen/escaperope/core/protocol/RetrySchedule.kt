package com.solrifen.escaperope.core.protocol

import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/** Stateful — one per transfer. Report each failed attempt in order; it answers whether to try again and when. */
public class RetrySchedule(
    private val timing: Timing = Timing.standard,
) {
    /**
     * Successive handshakes that broke without growth; reaching MAX_DROPS gives up with
     * NoProgress.
     */
    private var drops = 0
    /**
     * Successive attempts that never completed a handshake; any completed handshake resets it.
     */
    private var unreached = 0
    /**
     * Every reported attempt, never reset, checked against MAX_ATTEMPTS.
     */
    private var attempts = 0

    /**
     * Rules on an attempt that did not deliver the bundle.
     *
     * @param completedHandshake whether the attempt reached a conversation with the peer.
     * @param grew whether the transfer gained anything before breaking; growth resets the drop count.
     * @param sinceLastGood how long since this transfer last grew, measured by the caller's clock.
     * @param jitter a value chosen by the caller and added to the backoff after a completed handshake.
     */
    public fun afterLostAttempt(
        completedHandshake: Boolean,
        grew: Boolean,
        sinceLastGood: Duration,
        jitter: Duration,
    ): RetryDecision {
        attempts++
        val delay: Duration
        if (completedHandshake) {
            // A completed handshake that grew clears the drop streak; one that did not extends it.
            // Either way the unreached streak ends, since the peer answered.
            drops = if (grew) 0 else drops + 1
            unreached = 0
            if (drops >= MAX_DROPS) return RetryDecision.GiveUp(GiveUpReason.NoProgress)
            // Backoff doubles per consecutive drop and is capped before jitter is added: with the
            // standard timing, 1 drop gives 1s, 5 drops would give 16s and is capped to 15s.
            delay = minOf(timing.baseBackoff * (1 shl drops), timing.maxBackoff) + jitter
        } else {
            unreached++
            if (unreached >= MAX_UNREACHED) return RetryDecision.GiveUp(GiveUpReason.Unreachable)
            delay = timing.unreachedWait
        }
        // Expiry and the attempt ceiling are checked after either branch, so they can end a
        // transfer that the drop or unreached limits would still allow.
        return when {
            sinceLastGood >= timing.expiry -> RetryDecision.GiveUp(GiveUpReason.Expired)
            attempts >= MAX_ATTEMPTS -> RetryDecision.GiveUp(GiveUpReason.TooManyAttempts)
            else -> RetryDecision.Wait(delay)
        }
    }

    /** The clocks the rules are measured against, in one value. */
    public class Timing(
        public val baseBackoff: Duration,
        public val maxBackoff: Duration,
        public val unreachedWait: Duration,
        public val expiry: Duration,
        public val earliestWake: Duration,
        public val pausedWait: Duration = 30.seconds,
        public val pauseLimit: Duration = 24.hours,
    ) {
        /** The same schedule [factor] times faster — every clock divided, every rule kept. */
        public fun fasterBy(factor: Int): Timing {
            // A factor of zero would divide by zero and a negative one would give negative clocks.
            require(factor >= 1) { "a schedule cannot be made slower" }
            return Timing(
                baseBackoff / factor,
                maxBackoff / factor,
                unreachedWait / factor,
                expiry / factor,
                earliestWake / factor,
                pausedWait / factor,
                pauseLimit / factor,
            )
        }

        public companion object {
            /** The default schedule: a short first backoff that doubles up to [maxBackoff]. */
            public val standard: Timing = Timing(
                baseBackoff = 500.milliseconds,
                maxBackoff = 15.seconds,
                unreachedWait = 10.seconds,
                expiry = 60.minutes,
                earliestWake = 1.seconds,
            )
        }
    }

    private companion object {
        /** Successive drops without progress before giving up. */
        const val MAX_DROPS = 8

        /** Consecutive attempts that never reached the peer before giving up. */
        const val MAX_UNREACHED = 30

        /** A hard ceiling on the total number of attempts. */
        const val MAX_ATTEMPTS = 100
    }
}
