package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.ConnectionLostException
import com.solrifen.escaperope.core.channel.DeviceIdentity
import com.solrifen.escaperope.core.channel.HandshakeFailure
import com.solrifen.escaperope.core.channel.HandshakeResult
import com.solrifen.escaperope.core.channel.Incoming
import com.solrifen.escaperope.core.channel.Peer
import com.solrifen.escaperope.core.channel.RawConnection
import com.solrifen.escaperope.core.channel.SecureChannel
import com.solrifen.escaperope.core.crypto.CryptoProvider
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.ErrorCode
import com.solrifen.escaperope.core.protocol.message.HeldItem
import com.solrifen.escaperope.core.protocol.message.Hello
import com.solrifen.escaperope.core.protocol.message.encode
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.ComparableTimeMark
import kotlin.time.TimeSource

/**
 * The sender's side of a transfer session over a [SecureChannel].
 */
public class SenderSession internal constructor(
    private val channel: SecureChannel,
    private val connection: MonitoredConnection,
    private val peerHello: Hello,
    private val crypto: CryptoProvider,
    private val transfer: OutboundTransfer,
    private val confirm: (suspend () -> Boolean)?,
) {
    /** What we send. */
    private val offer: ControlMessage.Offer = transfer.offer

    private val totalBytes: Long = offer.items.sumOf { it.size }
    private val mutableState = MutableStateFlow<SenderState>(
        if (confirm != null) SenderState.Confirming else SenderState.AwaitingAnswer,
    )
    public val state: StateFlow<SenderState> = mutableState.asStateFlow()

    private val cancelledLocally = CompletableDeferred<Unit>()

    /** Whether the user agreed to send. */
    public var confirmedByUser: Boolean = false
        private set

    /**
     * Closes the channel without a word.
     */
    internal fun discard() {
        channel.close()
    }

    /**
     * Asks the session to cancel. The request returns at once and the session cancels at its
     * next chance.
     */
    public fun cancel() {
        cancelledLocally.complete(Unit)
    }

    /**
     * Runs the conversation through to its outcome, and closes the channel afterwards.
     */
    public suspend fun run(): OutboundOutcome = coroutineScope {
        val keepAlive = Liveness.launchKeepAlive(this, channel, connection)
        val inbox = Inbox(this, channel)
        // Signals that our own hold may have changed and the receiver may need telling.
        // Conflated, so changes that pile up are announced once.
        val wishes = produce(capacity = Channel.CONFLATED) { transfer.holding.collect { send(Unit) } }
        try {
            // Ended is set only after a normal return, not when run is left by an exception.
            Conversation(this, inbox, wishes).run().also { mutableState.value = SenderState.Ended(it) }
        } finally {
            keepAlive.cancel()
            inbox.cancel()
            wishes.cancel()
            // Closed last, after the helpers that use the channel have been cancelled.
            channel.close()
        }

    }

    /** Sends approved bytes and owns every write to the channel. */
    private inner class Conversation(
        private val scope: CoroutineScope,
        private val reading: Inbox,
        private val wishes: ReceiveChannel<Unit>,
    ) {
        private val inbox = reading.events

        /** Whether the receiver has been told that we hold the transfer. */
        private var pausedHere = false

        /** Whether the receiver holds the transfer. A hold that changes nothing is a violation. */
        private var receiverHolds = false

        /** Data may move. Closed by a hold either party put in place. */
        private val moving = MutableStateFlow(true)

        /**
         * Whether holds may be announced to the receiver yet.
         */
        private var mayPause = false

        /**
         * Held by whoever writes to the channel.
         */
        val writing = Mutex()

        private var pump: Job? = null

        /**
         * Sends the offer again, bounded by the progress timeout.
         */
        private suspend fun sendOffer(): Boolean = try {
            // A timed-out write yields null and counts as failure, the same as a lost connection.
            withTimeoutOrNull(ReceiverSession.PROGRESS_TIMEOUT) { channel.writeControl(offer.encode()) } != null
        } catch (e: ConnectionLostException) {
            false
        }

        /** Runs the exchange from the offer to the outcome. */
        public suspend fun run(): OutboundOutcome {
            // Never offer something the peer did not say it accepts.
            if (offer.items.any { it.kind !in peerHello.accepts }) {
                // The peer is told with Cancel before the session ends, so it does not wait for an
                // offer.
                sendTerminal(ControlMessage.Cancel)
                return OutboundOutcome.NotSupported
            }

            confirmation()?.let { return it }

            // Null means the user cancelled, false means the source changed; the else branch tells
            // these apart.
            val unchangedSource = unlessCancelled { transfer.items.all { it.isUnchanged() } }
            val accept: ControlMessage.Accept
            if (unchangedSource == true) {
                if (!sendOffer()) return OutboundOutcome.ConnectionLost(null)
                mutableState.value = SenderState.AwaitingAnswer
                // A receiver that accepted before may already have a hold from us to learn about;
                // a new receiver is only told after it accepts.
                mayPause = transfer.acceptedBefore
                when (val answer = awaitAnswer()) {
                    is Step.Continue -> accept = answer.value
                    is Step.End -> return answer.outcome
                }
            } else {
                // A receiver that accepted before is still sent the offer before the transfer ends.
                if (transfer.acceptedBefore && !sendOffer()) return OutboundOutcome.ConnectionLost(null)
                // A changed source fails with SourceChanged; a cancel during the check ends as a
                // local cancel.
                return unchangedSource?.let { fail(ErrorCode.SourceChanged) } ?: cancelLocally()
            }

            // Our hold is placed before hashing prefixes, so the time spent planning is counted as
            // our hold, not as stalled progress.
            transfer.hold(connection.clock.markNow(), byPeer = false)
            val plan = unlessCancelled { planFrom(accept) } ?: return cancelLocally()

            transfer.acceptedBefore = true
            mayPause = true
            // Announcing before sending makes the receiver learn of any hold made while planning
            // before data arrives.
            if (!announce()) return OutboundOutcome.ConnectionLost(plan.progress)
            return send(plan)
        }

        /**
         * Tells the receiver whether we hold the transfer, when that has changed since we last
         * said so.
         */
        private suspend fun announce(): Boolean {
            // Only our own side of the hold is announced; the receiver's hold is tracked in
            // receiverHolds.
            val wanted = transfer.holding.value.byMe
            // Before mayPause is set, a hold is remembered but not sent; the next wish or the call
            // after accept announces it.
            if (!mayPause || wanted == pausedHere) return true
            return try {
                writing.withLock {
                    withTimeoutOrNull(ReceiverSession.PROGRESS_TIMEOUT) {
                        // A timed-out write returns false without updating pausedHere, so the
                        // caller treats the link as lost.
                        channel.writeControl((if (wanted) ControlMessage.Pause else ControlMessage.Resume).encode())
                    } ?: return false
                    pausedHere = wanted
                    // Data moves only when neither side holds; either hold alone closes the gate
                    // for the pump.
                    moving.value = !pausedHere && !receiverHolds
                    true
                }
            } catch (e: ConnectionLostException) {
                false
            }
        }

        private fun receiverHeld(message: ControlMessage): Boolean {
            val holds = message == ControlMessage.Pause
            // A Pause while already paused, or a Resume while not paused, is a repeated hold and
            // the callers treat it as a violation.
            if (holds == receiverHolds) return false
            receiverHolds = holds
            transfer.hold(connection.clock.markNow(), byPeer = holds)
            moving.value = !pausedHere && !receiverHolds
            return true
        }

        private fun ControlMessage?.isHold(): Boolean =
            this == ControlMessage.Pause || this == ControlMessage.Resume

        /**
         * Runs [work] unless the user cancels first; null when cancelled.
         */
        private suspend fun <T> unlessCancelled(work: suspend () -> T): T? {
            // work runs in the session scope so the select can race it against a local cancel;
            // cancelAndJoin waits for it to stop before returning null.
            val working = scope.async { work() }
            val finished = select<Boolean> {
                working.onAwait { true }
                cancelledLocally.onAwait { false }
            }
            if (!finished) {
                working.cancelAndJoin()
                return null
            }
            return working.await()
        }

        /**
         * Asks the user to confirm while still answering the receiver. Null when the user agreed.
         */
        private suspend fun confirmation(): OutboundOutcome? {
            val ask = confirm ?: return null
            val asking = scope.async { ask() }
            try {
                while (true) {
                    val event = select<Event> {
                        cancelledLocally.onAwait { Event.CancelledLocally }
                        asking.onAwait { Event.Confirmed(it) }
                        inbox.onReceive { Event.Received(it) }
                    }
                    when (event) {
                        Event.CancelledLocally -> return cancelLocally()
                        is Event.Confirmed -> {
                            confirmedByUser = event.yes
                            if (event.yes) return null
                            return cancelLocally()
                        }
                        is Event.Received -> when (val incoming = event.incoming) {
                            Incoming.Ping -> {}
                            is Incoming.Control -> return endedByPeer(incoming) ?: violation()
                            is Incoming.Data -> return violation()
                            // The confirmation is still awaited so confirmedByUser reflects the
                            // user's answer even though the link is already gone.
                            Incoming.EndOfStream, is Incoming.ConnectionLost -> {
                                // The link is gone; the user's answer only decides how it ends.
                                confirmedByUser = asking.await()
                                return if (confirmedByUser) {
                                    OutboundOutcome.ConnectionLost(null)
                                } else {
                                    OutboundOutcome.Cancelled(byPeer = false)
                                }
                            }
                        }
                        else -> error("unexpected $event")
                    }
                }
            } finally {
                // Leaving any way other than through the user's answer cancels the pending
                // question.
                asking.cancel()
            }
        }

        /**
         * Waits for the receiver to accept or decline the offer, honouring its holds meanwhile.
         */
        private suspend fun awaitAnswer(): Step<ControlMessage.Accept> {
            // When the receiver must have answered: only a receiver that accepted before is
            // timed, with allowance for hashing what was already sent.
            fun answerDue(): ComparableTimeMark? = if (transfer.acceptedBefore) {
                // A receiver that accepted before may rehash what it already has; the allowance
                // grows with bytesSent, and there is no deadline for a first accept.
                connection.clock.markNow() + ReceiverSession.PROGRESS_TIMEOUT + ReceiverSession.hashingAllowance(transfer.bytesSent)
            } else {
                null
            }

            var deadline = answerDue()
            while (true) {
                // No deadline runs while the receiver holds us.
                val due = deadline.takeUnless { receiverHolds }
                val event = select<Event> {
                    cancelledLocally.onAwait { Event.CancelledLocally }
                    wishes.onReceive { Event.Wished }
                    inbox.onReceive { Event.Received(it) }
                    due?.let { onTimeout(it.remaining()) { Event.NoProgress } }
                }
                when (event) {
                    Event.CancelledLocally -> return Step.End(cancelLocally())
                    Event.NoProgress -> return Step.End(OutboundOutcome.ConnectionLost(null))
                    Event.Wished -> if (!announce()) return Step.End(OutboundOutcome.ConnectionLost(null))
                    is Event.Received -> when (val incoming = event.incoming) {
                        Incoming.Ping -> {}
                        Incoming.EndOfStream, is Incoming.ConnectionLost ->
                            return Step.End(OutboundOutcome.ConnectionLost(null))
                        is Incoming.Data -> return Step.End(violation())
                        is Incoming.Control -> {
                            val message = incoming.message()
                            when {
                                message.isHold() -> {
                                    if (!receiverHeld(message!!)) return Step.End(violation())
                                    // A lifted hold restarts the wait.
                                    if (!receiverHolds) deadline = answerDue()
                                }
                                // An answer arriving while the receiver holds us is not one we may act on.
                                message is ControlMessage.Accept && !receiverHolds && message.violationAgainst(offer) == null ->
                                    return Step.Continue(message)
                                message is ControlMessage.Decline -> return Step.End(OutboundOutcome.Declined(message.reason))
                                else -> return Step.End(endedByPeer(incoming) ?: violation())
                            }
                        }
                    }
                    else -> error("unexpected $event")
                }
            }
        }

        /**
         * Works out where each item resumes.
         *
         * An offset counts only when our own prefix of that length hashes the same.
         */
        private suspend fun planFrom(accept: ControlMessage.Accept): Plan {
            val startAt = LongArray(offer.items.size)
            val done = BooleanArray(offer.items.size)
            var progress = 0L

            // Items not listed keep offset zero and are sent in full; a later entry for the same
            // index overwrites startAt, and progress is added each time.
            for (held in accept.items) {
                when (held) {
                    is HeldItem.Done -> {
                        done[held.index] = true
                        progress += offer.items[held.index].size
                    }
                    is HeldItem.Partial -> {
                        // A failed or mismatching prefix hash leaves the offset at zero, so the
                        // item is sent again from its start rather than the session failing.
                        if (prefixHash(held.index, held.offset) == held.prefixHash) {
                            startAt[held.index] = held.offset
                            progress += held.offset
                        }
                    }
                }
            }
            return Plan(startAt, done, progress)
        }

        /**
         * Hashes the first [length] bytes of an item, or null when the source cannot be read
         * that far.
         */
        private suspend fun prefixHash(index: Int, length: Long): String? {
            // Cached per item and length.
            transfer.prefixHashes[index to length]?.let { return it }
            val hash = crypto.sha256()
            val buffer = ByteArray(HASH_BUFFER)
            var remaining = length
            val stream = try {
                transfer.items[index].open(0L)
            } catch (e: SourceException) {
                return null
            }
            try {
                while (remaining > 0) {
                    // The length is capped by remaining, so no byte past the prefix is hashed; the
                    // toInt is safe because the value never exceeds the buffer size.
                    val read = stream.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                    // Ending early means the file has shrunk under us.
                    if (read < 0) return null
                    hash.update(buffer, 0, read)
                    remaining -= read
                }
            } catch (e: SourceException) {
                return null
            } finally {
                stream.close()
            }
            return hash.digest().toHexString().also { transfer.prefixHashes[index to length] = it }
        }

        /** Writes the approved items in order, then waits for the receiver to verify them. */
        private suspend fun send(plan: Plan): OutboundOutcome {
            var sent = plan.progress
            mutableState.value = SenderState.Sending(sent, totalBytes)

            val allSent = CompletableDeferred<Unit>()
            // Data is written separately, so the receiver's messages are still read meanwhile.
            val pumpJob = scope.async(start = CoroutineStart.UNDISPATCHED) {
                pump(plan, allSent) { bytes ->
                    sent += bytes
                    mutableState.value = SenderState.Sending(sent, totalBytes)
                }
            }
            this.pump = pumpJob

            var pumping = true
            try {
                while (true) {
                    val event = select<Event> {
                        cancelledLocally.onAwait { Event.CancelledLocally }
                        wishes.onReceive { Event.Wished }
                        // Once the pump has reported Done, its deferred is left out of the select
                        // so its already completed value is not chosen again.
                        if (pumping) pumpJob.onAwait { Event.Pumped(it) }
                        inbox.onReceive { Event.Received(it) }
                    }
                    when (event) {
                        Event.CancelledLocally -> return cancelLocally()
                        // plan.progress, not the running count, is reported as progress once the
                        // link is lost.
                        Event.Wished -> if (!announce()) return OutboundOutcome.ConnectionLost(plan.progress)
                        is Event.Pumped -> when (event.result) {
                            PumpResult.Done -> {
                                pumping = false
                                mutableState.value = SenderState.AwaitingCompletion
                            }
                            PumpResult.SourceChanged -> return fail(ErrorCode.SourceChanged)
                            PumpResult.ConnectionLost -> return OutboundOutcome.ConnectionLost(plan.progress)
                        }
                        is Event.Received -> when (val incoming = event.incoming) {
                            Incoming.Ping -> {}
                            Incoming.EndOfStream, is Incoming.ConnectionLost ->
                                return OutboundOutcome.ConnectionLost(plan.progress)
                            is Incoming.Data -> return violation()
                            is Incoming.Control -> {
                                val message = incoming.message()
                                when {
                                    // Completion counts only once every byte has been sent.
                                    message == ControlMessage.Complete && allSent.isCompleted ->
                                        return OutboundOutcome.Completed
                                    // A repeated hold fails receiverHeld and falls through to the
                                    // last branch as a violation.
                                    message.isHold() && receiverHeld(message!!) -> {}
                                    else -> return endedByPeer(incoming) ?: violation()
                                }
                            }
                        }
                        else -> error("unexpected $event")
                    }
                }
            } finally {
                // Runs on every exit, so a pump still waiting on a hold never outlives the send.
                pumpJob.cancel()
            }
        }

        /**
         * Writes everything not already delivered. Waits whenever data may not move.
         */
        private suspend fun pump(
            plan: Plan,
            allSent: CompletableDeferred<Unit>,
            onSent: (Int) -> Unit,
        ): PumpResult {
            // Nothing to send still completes allSent, so a Complete from the receiver ends the
            // transfer without any data being written.
            if (plan.done.all { it }) return finished(allSent)

            // Cleared before any byte goes out, so a cancel that crosses Complete mid-send is
            // reported as cancelled, not completed.
            transfer.everythingSent = false

            // The last item still to send; once it is written, all data has been sent.
            val last = plan.done.lastIndexOf(false)
            // Chunks never exceed the peer's record limit, capped at 256 KiB; a peer limit of 16
            // KiB gives a 16 KiB buffer.
            val buffer = ByteArray(minOf(channel.peerMaxRecord, 256 * 1024))
            try {
                for (index in offer.items.indices) {
                    if (plan.done[index]) continue

                    val item = transfer.items[index]
                    val start = plan.startAt[index]
                    whenMoving { channel.writeControl(ControlMessage.Item(index, start).encode()) }
                    var remaining = offer.items[index].size - start
                    val stream = item.open(start)
                    try {
                        while (remaining > 0) {
                            val read = stream.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                            if (read < 0) return PumpResult.SourceChanged
                            whenMoving { channel.writeData(buffer, 0, read) }
                            remaining -= read
                            transfer.bytesSent += read
                            transfer.lastWrote = connection.clock.markNow()
                            onSent(read)
                        }
                    } finally {
                        stream.close()
                    }

                    // The source must not have changed while it was read.
                    if (!item.isUnchanged()) return PumpResult.SourceChanged
                    // allSent completes before ItemDone is written, so a Complete that arrives
                    // right after the last finish is already accepted by the loop in send.
                    if (index == last) allSent.complete(Unit)

                    whenMoving { channel.writeControl(ControlMessage.ItemDone(index).encode()) }
                    transfer.lastWrote = connection.clock.markNow()
                }
                return finished(allSent)
            } catch (e: SourceException) {
                return PumpResult.SourceChanged
            } catch (e: ConnectionLostException) {
                return PumpResult.ConnectionLost
            }
        }

        /**
         * Runs [write] under [writing] once data may move.
         *
         * The condition is checked again while holding the lock, so a hold cannot slip in
         * between the check and the write.
         */
        private suspend fun whenMoving(write: suspend () -> Unit) {
            while (true) {
                // The wait is outside the lock so a held transfer never blocks announce or
                // sendTerminal from taking the lock.
                moving.first { it }
                val done = writing.withLock {
                    // moving can drop between the wait and the lock; the loop then waits again
                    // instead of writing during a hold.
                    if (moving.value) {
                        write()
                        true
                    } else {
                        false
                    }
                }
                if (done) return
            }
        }

        private fun finished(allSent: CompletableDeferred<Unit>): PumpResult {
            transfer.everythingSent = true
            allSent.complete(Unit)
            return PumpResult.Done
        }

        private fun endedByPeer(event: Incoming.Control): OutboundOutcome? = when (val message = event.message()) {
            ControlMessage.Cancel -> OutboundOutcome.Cancelled(byPeer = true)
            is ControlMessage.Error -> OutboundOutcome.Failed(message.code, byPeer = true)
            else -> null
        }

        /**
         * Cancels the transfer, unless the receiver's completion crossed our cancel after
         * everything was sent.
         */
        private suspend fun cancelLocally(): OutboundOutcome {
            val crossed = sendTerminal(ControlMessage.Cancel)
            // A Complete that crossed our Cancel only counts when every byte was sent; otherwise
            // the receiver could not have verified the whole offer.
            return if (crossed == ControlMessage.Complete && transfer.everythingSent) {
                OutboundOutcome.Completed
            } else {
                OutboundOutcome.Cancelled(byPeer = false)
            }
        }

        private suspend fun violation(): OutboundOutcome = fail(ErrorCode.InvalidMessage)

        /**
         * Reports an error to the receiver and ends as failed on our side.
         */
        private suspend fun fail(code: ErrorCode): OutboundOutcome {
            sendTerminal(ControlMessage.Error(code))
            return OutboundOutcome.Failed(code, byPeer = false)
        }

        /**
         * Stops reading, sends [message] as the last word, and closes.
         *
         * Returns the terminal message the peer had already sent, if any, or else the one that
         * crossed ours.
         */
        private suspend fun sendTerminal(message: ControlMessage): ControlMessage? {
            val read = reading.stop()
            // A terminal message the peer already sent takes precedence.
            val alreadyRead = (read as? Incoming.Control)?.message()?.takeIf { it.isTerminal() }

            // Wait, bounded, for a write in progress so the terminal message lands between records.
            val locked = withTimeoutOrNull(Closing.WRITE_LIMIT) { writing.lock() } != null

            // The pump is cancelled while the lock is held, so it cannot start another record
            // after the lock is released and before the terminal message is written.
            pump?.cancel()
            if (locked) writing.unlock()

            val crossed = Closing.sendTerminal(channel, message)
            return alreadyRead ?: crossed
        }

        /**
         * @property startAt Where each item resumes. Zero unless we verified a prefix ourselves.
         * @property done    Items the receiver already holds complete.
         */
        private inner class Plan(
            val startAt: LongArray,
            val done: BooleanArray,
            val progress: Long,
        )
    }

    private enum class PumpResult { Done, SourceChanged, ConnectionLost }

    private sealed interface Step<out T> {
        class Continue<out T>(val value: T) : Step<T>

        class End(val outcome: OutboundOutcome) : Step<Nothing>
    }

    private sealed interface Event {
        class Received(val incoming: Incoming) : Event

        class Confirmed(val yes: Boolean) : Event

        class Pumped(val result: PumpResult) : Event

        data object Wished : Event

        data object CancelledLocally : Event

        data object NoProgress : Event
    }

    /**
     * What connecting produced: a session ready to run, or none.
     */
    public sealed interface ConnectResult {
        public class Ready(public val session: SenderSession, public val peer: Peer) : ConnectResult

        public class NoSession(public val failure: HandshakeFailure?) : ConnectResult
    }

    public companion object {
        /** Buffer size for hashing a prefix of an item. */
        private const val HASH_BUFFER = 64 * 1024

        /**
         * Connects over [connection], runs the handshake, and builds a session when it succeeds.
         */
        public suspend fun connect(
            connection: RawConnection,
            crypto: CryptoProvider,
            identity: DeviceIdentity,
            hello: Hello,
            expectedPeer: String?,
            transfer: OutboundTransfer,
            confirm: (suspend (Peer, Hello) -> Boolean)?,
            clock: TimeSource.WithComparableMarks = TimeSource.Monotonic,
        ): ConnectResult {
            val monitored = MonitoredConnection(connection, clock)
            when (val result = SecureChannel.connect(monitored, crypto, identity, hello, expectedPeer)) {
                is HandshakeResult.Established -> {
                    val peer = result.channel.peer
                    // The question is bound to this peer and its Hello, so the session only asks
                    // with no arguments.
                    val ask = confirm?.let { question -> suspend { question(peer, result.peerHello) } }
                    return ConnectResult.Ready(
                        SenderSession(result.channel, monitored, result.peerHello, crypto, transfer, ask),
                        peer,
                    )
                }
                is HandshakeResult.InvalidHello ->
                    Closing.sendTerminal(result.channel, ControlMessage.Error(ErrorCode.InvalidMessage))
                is HandshakeResult.Failed -> return ConnectResult.NoSession(result.failure)
            }
            return ConnectResult.NoSession(null)
        }
    }
}
