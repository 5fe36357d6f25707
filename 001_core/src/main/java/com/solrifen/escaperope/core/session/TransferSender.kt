package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.DeviceIdentity
import com.solrifen.escaperope.core.channel.HandshakeFailure
import com.solrifen.escaperope.core.channel.Peer
import com.solrifen.escaperope.core.channel.RawConnection
import com.solrifen.escaperope.core.crypto.CryptoProvider
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.GiveUpReason
import com.solrifen.escaperope.core.protocol.RetryDecision
import com.solrifen.escaperope.core.protocol.RetrySchedule
import com.solrifen.escaperope.core.protocol.message.DeclineReason
import com.solrifen.escaperope.core.protocol.message.ErrorCode
import com.solrifen.escaperope.core.protocol.message.Hello
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A running send of [transfer] to a peer reached through [connector].
 *
 * Connecting, the version exchange and the transmission go through small interfaces
 * ([Connector], [OutboundTransfer], [NetworkMonitor]), so the send-and-retry logic can
 * be driven without real connections or real time.
 */
class TransferSender internal constructor(
    internal val transfer: OutboundTransfer,
    internal val connector: Connector,
    internal val crypto: CryptoProvider,
    internal val identity: DeviceIdentity,
    internal val hello: Hello,
    private val expectedPeer: DeviceId?,
    private val confirm: (suspend (Peer, Hello) -> Boolean)?,
    internal val network: NetworkMonitor = AlwaysAvailableNetwork,
    internal val clock: TimeSource.WithComparableMarks = TimeSource.Monotonic,
    private val random: Random = Random.Default,
    internal val retryTiming: RetrySchedule.Timing = RetrySchedule.Timing.standard,
) {
    internal val mutableProgress = MutableStateFlow<SendProgress>(SendProgress.Connecting)

    /** Live progress of this send. */
    val progress: StateFlow<SendProgress> = mutableProgress.asStateFlow()

    // Completing twice is harmless; later cancel() calls only cancel the current session again.
    internal val cancelledLocally = CompletableDeferred<Unit>()

    @Volatile
    private var session: SenderSession? = null

    /** Candidates offered by the connector during the last reach. */
    internal var seen: Set<Candidate> = emptySet()

    /** Why the last handshake with a reached device failed, if one did. */
    @Volatile
    var lastHandshakeFailure: HandshakeFailure? = null
        private set

    internal val mutablePaused = MutableStateFlow<Paused?>(null)

    /** Whether this send is currently paused, and by whom — null when it isn't. */
    val paused: StateFlow<Paused?> = mutablePaused.asStateFlow()

    internal val mutableRecipientAccepted = MutableStateFlow(false)

    /** Becomes true once the recipient has accepted the transfer; it never goes back. */
    val recipientAccepted: StateFlow<Boolean> = mutableRecipientAccepted.asStateFlow()

    /** Cancels the send. */
    fun cancel() {
        cancelledLocally.complete(Unit)
        session?.cancel()
    }

    /**
     * Holds the transfer still until [resume]. [pausedFor] notes that the pause began
     * that long ago. Does nothing once the send has ended.
     */
    fun pause(pausedFor: Duration = Duration.ZERO) {
        if (progress.value is SendProgress.Ended) return
        // Backdates the hold's start by pausedFor, so the pause limit counts from when the pause
        // really began.
        transfer.hold(clock.markNow() - pausedFor, byMe = true)
    }

    /** Lets the transfer transmit again after [pause]. */
    fun resume() {
        transfer.hold(clock.markNow(), byMe = false)
    }

    /**
     * Runs the whole send (connect, version exchange, offer and transmission; retries
     * included) and returns the result. [progress] ends with it.
     */
    suspend fun run(): SendResult = coroutineScope {
        // Mirrors the transfer's hold into paused for as long as the send runs. It is cancelled
        // and paused cleared on both normal and exceptional exit.
        val shown = launch { mirrorPaused() }
        val outcome = try {
            attempts()
        } catch (cause: Throwable) {
            shown.cancel()
            mutablePaused.value = null
            throw cause
        }
        shown.cancel()
        mutablePaused.value = null
        outcome
    }.also { mutableProgress.value = SendProgress.Ended(it) }

    // Once everything was sent, the peer may already hold it all, so the result cannot be plain
    // interruption.
    private fun gaveUp(): SendResult =
        if (transfer.everythingSent) SendResult.MayHaveBeenDelivered else SendResult.Interrupted

    /**
     * Keeps attempting the send until it ends, [RetrySchedule] gives up, a pause outlasts
     * its limit, or the user cancels. [RetrySchedule] makes the retry decisions; this
     * function does the waiting and reports each attempt's outcome to it.
     */
    private suspend fun attempts(): SendResult {
        var schedule = RetrySchedule(retryTiming)
        var acceptedProgress = -1L
        var progressAt = clock.markNow()
        var userConfirmedPeer: DeviceId? = null
        var cutShortRetryAt: ComparableTimeMark? = null
        var pauseCheckpointAt: ComparableTimeMark? = null
        var pauseMovedAt: ComparableTimeMark? = null

        // A hold that moved since the last look restarts the schedule and counts as growth.
        fun restartFresh() {
            val movedAt = transfer.holding.value.movedAt ?: return
            if (movedAt == pauseMovedAt) return
            pauseMovedAt = movedAt
            schedule = RetrySchedule(retryTiming)
            if (movedAt > progressAt) progressAt = movedAt
        }

        while (true) {
            restartFresh()
            // A pause only bounds the give-up time once the peer has accepted before. Until then
            // the pause is ignored here and the limit is infinite.
            val pausedSince = transfer.holding.value.since.takeIf { transfer.acceptedBefore }
            val giveUpAfter = when {
                !transfer.acceptedBefore -> Duration.INFINITE
                pausedSince != null -> retryTiming.pauseLimit - pausedSince.elapsedNow()
                else -> {
                    // The expiry runs from whichever is later, the last accepted progress or the
                    // last write, so a transfer that is still writing is not given up.
                    val floor = listOfNotNull(progressAt, transfer.lastWrote).max()
                    retryTiming.expiry - floor.elapsedNow()
                }
            }
            var timedOut = false
            if (!waitUnlessCancelled {
                    timedOut = withTimeoutOrNull(giveUpAfter) {
                        // Only a pause made on this side holds the attempt back; a hold by the
                        // peer lets it go ahead. A timeout here means the give-up limit passed
                        // while paused or stalled.
                        transfer.holding.first { it.since == null || !it.byMe }
                    } == null
                }
            ) {
                return cancelWhileDisconnected()
            }
            if (timedOut) return gaveUp()
            val expired = Ref.BooleanRef()
            if (!waitUnlessCancelled { awaitNetworkWithin(expired, giveUpAfter) }) return cancelWhileDisconnected()
            if (expired.element) return gaveUp()
            mutableProgress.value = SendProgress.Connecting
            val attempted = attempt(userConfirmedPeer)
            val finishedAt = clock.markNow()
            // Reads and clears the mark in one step, so an early wake affects only the single pass
            // that follows it.
            val cutShortAt = cutShortRetryAt.also { cutShortRetryAt = null }

            var advanced = false
            val connected: Boolean
            when (attempted) {
                is Attempt.Final -> return attempted.result
                Attempt.Unreached -> {
                    if (!transfer.acceptedBefore) return SendResult.CouldNotReach
                    connected = false
                }
                // The user confirmed a first-contact peer and the link dropped before any
                // transfer: retry once on that peer.
                is Attempt.LostAfterConfirming -> {
                    // A confirmed peer gets one retry only. A second loss on the same confirmed
                    // peer ends the send.
                    if (userConfirmedPeer != null) return SendResult.CouldNotReach
                    userConfirmedPeer = attempted.peer
                    continue
                }
                is Attempt.Lost -> {
                    if (!transfer.acceptedBefore) return SendResult.CouldNotReach
                    connected = true
                    val reported = attempted.progress
                    if (reported != null) {
                        val remaining = transfer.offer.items.sumOf { it.size } - reported
                        advanced = acceptedProgress < 0L ||
                            reported - acceptedProgress >= minOf(GROWTH_THRESHOLD, remaining)
                        if (advanced) {
                            acceptedProgress = reported
                            progressAt = attempted.acceptedAt
                        }
                    }
                }
            }

            val heldSince = transfer.holding.value.since
            if (heldSince != null) {
                if (heldSince.elapsedNow() >= retryTiming.pauseLimit) return gaveUp()
                mutableProgress.value = SendProgress.Waiting
                // The deadline is kept across passes that were woken early.
                val until = pauseCheckpointAt
                    ?: minOf(clock.markNow() + retryTiming.pausedWait, heldSince + retryTiming.pauseLimit)
                var wokeEarly = false
                if (!waitUnlessCancelled {
                        // News can wake the wait only on the first pass toward a deadline. Later
                        // passes toward the same deadline wait for time or for the hold to lift.
                        wokeEarly = waitWhilePaused(until, finishedAt + retryTiming.earliestWake, pauseCheckpointAt == null)
                    }
                ) {
                    return cancelWhileDisconnected()
                }
                // The deadline is kept only when the wait ended early; after a full wait the next
                // pass computes a fresh one.
                pauseCheckpointAt = until.takeIf { wokeEarly }
                continue
            }
            pauseCheckpointAt = null

            restartFresh()
            // The previous wait was cut short and nothing moved: wait out the rest of it.
            if (cutShortAt != null && !advanced) {
                mutableProgress.value = SendProgress.Waiting
                // Time marks in the past give a negative elapsed time, so negating gives the time
                // still left. The wait runs to the later of two marks: the retry time that was cut
                // short, and the earliest wake after this attempt finished. A mark already past
                // yields a non-positive delay, which returns at once.
                val remaining = maxOf(-cutShortAt.elapsedNow(), -(finishedAt + retryTiming.earliestWake).elapsedNow())
                if (!waitUnlessCancelled { delay(remaining) }) return cancelWhileDisconnected()
                continue
            }

            val stagnatedSince = listOfNotNull(progressAt, transfer.lastWrote).max()
            // Jitter ranges from 0 to 499 ms.
            val jitter = random.nextLong(MAX_JITTER.inWholeMilliseconds).toDuration(DurationUnit.MILLISECONDS)
            when (val decision = schedule.afterLostAttempt(connected, advanced, stagnatedSince.elapsedNow(), jitter)) {
                is RetryDecision.Wait -> {
                    mutableProgress.value = SendProgress.Waiting
                    val notBefore = clock.markNow() + decision.delay
                    var woke = false
                    if (!waitUnlessCancelled {
                            woke = waitForRetry(notBefore, finishedAt + retryTiming.earliestWake)
                        }
                    ) {
                        return cancelWhileDisconnected()
                    }
                    if (woke) cutShortRetryAt = notBefore
                }
                is RetryDecision.GiveUp -> {
                    return when {
                        transfer.everythingSent -> SendResult.MayHaveBeenDelivered
                        decision.reason == GiveUpReason.Unreachable && !transfer.acceptedBefore -> SendResult.CouldNotReach
                        else -> SendResult.Interrupted
                    }
                }
            }
        }
    }

    /**
     * Waits while paused until [due], until the hold is lifted or changes hands, or — when
     * [heedNews] — until there is news and [earliest] has passed. True only when news woke it
     * before [due]: after a lifted hold the next pass computes a fresh deadline.
     */
    internal suspend fun waitWhilePaused(
        due: ComparableTimeMark,
        earliest: ComparableTimeMark,
        heedNews: Boolean,
    ): Boolean = coroutineScope {
        val heldHere = transfer.holding.value.byMe
        val timeUp = async { timeUp(due) }
        val resumed = async { transfer.holding.first { it.since == null || it.byMe != heldHere } }
        val heard = async { awaitNewsIfHeeded(heedNews, earliest) }
        val woke = select<Boolean> {
            timeUp.onAwait { wokeUnit(it) }
            resumed.onAwait { wokeHolding(it) }
            // News counts as an early wake only if the deadline has not already passed.
            heard.onAwait { wokeDue(due, it) }
        }
        coroutineContext.cancelChildren()
        woke
    }

    /**
     * Backs off toward [due], cut short by news; after news it still waits for [earliest].
     * True when the wait ended before [due].
     */
    internal suspend fun waitForRetry(due: ComparableTimeMark, earliest: ComparableTimeMark): Boolean {
        val heard = withTimeoutOrNull(-due.elapsedNow()) { news() } != null
        if (!heard) return false
        // After news, wait until the earliest allowed wake, but never past due.
        delay(minOf(-earliest.elapsedNow(), -due.elapsedNow()))
        return !due.hasPassedNow()
    }

    /** Returns once a new candidate is sighted or the network changes. */
    internal suspend fun news() {
        coroutineScope {
            val fromDiscovery = async { awaitFromDiscovery() }
            val fromNetwork = async { awaitNetworkChange() }
            select<Unit> {
                fromDiscovery.onAwait {}
                fromNetwork.onAwait {}
            }
            fromDiscovery.cancel()
            fromNetwork.cancel()
        }
    }

    private suspend fun attempt(confirmedPeer: DeviceId?, shown: Boolean = true): Attempt {
        val reached = reach(
            confirmedPeer ?: expectedPeer,
            confirm.takeIf { confirmedPeer == null && !transfer.acceptedBefore },
        )
        val ready = when (reached) {
            Reached.Nobody -> return Attempt.Unreached
            is Reached.WrongPeer -> return noSession(reached.failure)
            is Reached.Peer -> reached.ready
        }
        val running = ready.session
        session = running
        // cancel() may have run before this session was stored, so the cancel flag is checked
        // again here; otherwise a cancel landing between reach and this line would be lost.
        if (cancelledLocally.isCompleted) running.cancel()
        val started = clock.markNow()
        val outcome = attemptOutcome(running, shown)
        session = null
        return when (outcome) {
            OutboundOutcome.Completed -> Attempt.Final(SendResult.Completed)
            is OutboundOutcome.Declined -> Attempt.Final(
                if (outcome.reason == DeclineReason.Cancelled) SendResult.Cancelled(true)
                else SendResult.Declined(outcome.reason)
            )
            is OutboundOutcome.Cancelled -> Attempt.Final(SendResult.Cancelled(outcome.byPeer))
            is OutboundOutcome.Failed -> Attempt.Final(SendResult.Failed(outcome.code, outcome.byPeer))
            OutboundOutcome.NotSupported -> Attempt.Final(SendResult.NotSupported)
            is OutboundOutcome.ConnectionLost ->
                if (outcome.progress == null && running.confirmedByUser && !transfer.acceptedBefore) {
                    Attempt.LostAfterConfirming(ready.peer.deviceId)
                } else {
                    Attempt.Lost(outcome.progress, started)
                }
        }
    }

    /** Discards [running] once a pause outlasts the pause limit. */
    internal suspend fun dropWhenPausedTooLong(running: SenderSession) {
        while (true) {
            // Each new start of a hold re-arms the timer. If the hold is lifted or its start moves
            // before the limit, the loop waits for the next hold.
            val since = checkNotNull(transfer.holding.first { it.since != null }.since)
            val outlasted = withTimeoutOrNull((since + retryTiming.pauseLimit).remaining()) {
                transfer.holding.first { it.since != since }
            } == null
            if (outlasted) {
                running.discard()
                return
            }
        }
    }

    /**
     * Tries the known candidates, a new one every [CANDIDATE_STAGGER] or after each
     * failure, up to [MAX_CANDIDATES]. When discovering, keeps listening for new
     * candidates until [CONNECT_BUDGET] runs out. Returns the first peer reached, or
     * the most telling failure.
     */
    private suspend fun reach(
        expected: DeviceId?,
        confirm: (suspend (Peer, Hello) -> Boolean)?,
    ): Reached = coroutineScope {
        val budget = clock.markNow() + CONNECT_BUDGET
        val discovering = connector.discovers && !transfer.acceptedBefore
        val results = Channel<Pair<Candidate, Reached>>(Channel.UNLIMITED)
        val started = ArrayList<Candidate>()
        val trying = ArrayList<Job>()
        var known = connector.candidates()
        val offered = LinkedHashSet(known)
        var winner: Reached.Peer? = null
        var failure: Reached = Reached.Nobody
        var failed = 0
        var newCandidates = async { awaitOfferedFirst(offered) }

        fun startNext(): Boolean {
            if (started.size >= MAX_CANDIDATES) return false
            val candidate = known.firstOrNull { it !in started } ?: return false
            started += candidate
            trying += launch { tryCandidate(candidate, expected?.hex, confirm, results) }
            return true
        }

        suspend fun askAgain() {
            known = connector.candidates()
            offered.addAll(known)
        }

        startNext()
        while (true) {
            // Every candidate started so far has failed, or none could be started at all.
            if (failed == started.size) {
                if (discovering && started.size < MAX_CANDIDATES) {
                    // Waits for a new sighting until the connect budget runs out; no sighting ends
                    // the reach with the best failure so far.
                    val heard = withTimeoutOrNull(-budget.elapsedNow()) { newCandidates.await() } != null
                    if (heard) {
                        askAgain()
                        newCandidates = async { awaitOfferedNews(offered) }
                        startNext()
                        continue
                    }
                }
                break
            }
            val received = select<Pair<Candidate, Reached>?> {
                results.onReceive { it }
                newCandidates.onAwait { null }
                onTimeout(CANDIDATE_STAGGER) { null }
            }
            if (received == null) {
                // A null comes from either the stagger timeout or a new sighting. The list is
                // refreshed only for a sighting, and then a fresh watcher is armed.
                if (newCandidates.isCompleted) {
                    askAgain()
                    newCandidates = async { awaitOfferedSecond(offered) }
                }
                startNext()
                continue
            }
            val (candidate, reached) = received
            if (reached is Reached.Peer) {
                winner = reached
                connector.authenticated(candidate)
                break
            }
            failure = moreTelling(failure, reached)
            (reached as? Reached.WrongPeer)?.failure?.let { lastHandshakeFailure = it }
            failed++
            askAgain()
            startNext()
        }
        // news() uses this to ignore candidates the connector had already offered.
        seen = offered
        newCandidates.cancel()
        trying.forEach { it.cancel() }
        // Every connect job has finished before the channel is drained, so no result can arrive
        // after the drain.
        trying.joinAll()
        // Sessions that finished connecting after the winner are thrown away.
        while (true) {
            // The channel is unlimited, so connect jobs never suspended on send and every late
            // result is still here.
            val late = results.tryReceive().getOrNull() ?: break
            (late.second as? Reached.Peer)?.ready?.session?.discard()
        }
        winner ?: failure
    }

    private fun moreTelling(one: Reached, other: Reached): Reached {
        fun weight(reached: Reached): Int {
            if (reached !is Reached.WrongPeer) return 0
            val failure = reached.failure
            return when {
                // Order of importance: a version mismatch first, then a rejection with no detail,
                // then a security failure, then the rest. Reaching nobody ranks lowest, and on a
                // tie the earlier result stays.
                failure is HandshakeFailure.NoCommonVersion -> 4
                failure == null -> 3
                failure.kind == HandshakeFailure.Kind.Security -> 2
                else -> 1
            }
        }
        return if (weight(other) > weight(one)) other else one
    }

    private fun noSession(failure: HandshakeFailure?): Attempt = when {
        // A rejection without a handshake failure is reported as an invalid message, not blamed on
        // the peer.
        failure == null -> Attempt.Final(SendResult.Failed(ErrorCode.InvalidMessage, false))
        failure is HandshakeFailure.NoCommonVersion -> Attempt.Final(SendResult.Incompatible(failure.peerIsOlder))
        // A security failure ends the send only before the peer has accepted. After that it is
        // treated like not reaching the peer, so the send retries.
        failure.kind == HandshakeFailure.Kind.Security && !transfer.acceptedBefore ->
            Attempt.Final(SendResult.CouldNotVerify)
        else -> Attempt.Unreached
    }

    /** Runs [wait]; false if the send was cancelled locally first. */
    private suspend fun waitUnlessCancelled(wait: suspend () -> Unit): Boolean = coroutineScope {
        val waiting = async { wait(); true }
        val cancelled = async { cancelledLocally.await(); false }
        select<Boolean> {
            waiting.onAwait { it }
            cancelled.onAwait { it }
        }.also { coroutineContext.cancelChildren() }
    }

    /** Ends the send as cancelled; a peer that accepted before is reached once more so it learns of it. */
    private suspend fun cancelWhileDisconnected(): SendResult {
        val result = SendResult.Cancelled(false)
        mutableProgress.value = SendProgress.Ended(result)
        // Reconnects without showing progress, only so the peer learns of the cancel. The returned
        // result stays Cancelled whatever this attempt yields.
        if (transfer.acceptedBefore) attempt(null, false)
        return result
    }

    private sealed interface Attempt {
        class Final(val result: SendResult) : Attempt

        data object Unreached : Attempt

        class Lost(val progress: Long?, val acceptedAt: ComparableTimeMark) : Attempt

        class LostAfterConfirming(val peer: DeviceId) : Attempt
    }

    internal sealed interface Reached {
        class Peer(val ready: SenderSession.ConnectResult.Ready) : Reached

        class WrongPeer(val failure: HandshakeFailure?) : Reached

        data object Nobody : Reached
    }

    companion object {
        const val MAX_CANDIDATES = 8
        private val CANDIDATE_STAGGER = 250.toDuration(DurationUnit.MILLISECONDS)
        private val CONNECT_BUDGET = 10.toDuration(DurationUnit.SECONDS)
        /**
         * 1 MiB in bytes.
         */
        private const val GROWTH_THRESHOLD = 1048576L
        private val MAX_JITTER = 500.toDuration(DurationUnit.MILLISECONDS)
    }
}

/** A connector that only ever has one candidate: [open]. */
fun SingleConnector(open: suspend () -> RawConnection?): Connector {
    // Built once, so every candidates() call returns this same one-element list.
    val only = listOf(Candidate(open))
    return object : Connector {
        override suspend fun candidates(): List<Candidate> = only
    }
}
