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
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.DeclineReason
import com.solrifen.escaperope.core.protocol.message.ErrorCode
import com.solrifen.escaperope.core.protocol.message.HeldItem
import com.solrifen.escaperope.core.protocol.message.Hello
import com.solrifen.escaperope.core.protocol.message.Parsed
import com.solrifen.escaperope.core.protocol.message.encode
import com.solrifen.escaperope.core.protocol.message.parse
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
/**
 * Receives one transfer: drives the receiving side of one offer on [channel], publishing progress
 * through [state] and ending early when [cancel] is called.
 *
 * One loop waits for a local cancel, a failed store, the finish of storing,
 * the user's wishes and incoming frames, so everything the peer may send
 * meets a known place.
 */
class ReceiverSession internal constructor(
    private val channel: SecureChannel,
    private val connection: MonitoredConnection,
    val peerHello: Hello,
    private val admission: Admission,
    /** How long to wait for the sender to offer before giving up. */
    private val offerTimeout: Duration = OFFER_TIMEOUT,
    /** Called when something unexpected goes wrong inside the session driver. */
    val onUnexpectedFailure: (Throwable) -> Unit,
) {
    /**
     * Every session starts waiting for the sender's offer.
     */
    private val mutableState = MutableStateFlow<ReceiverState>(ReceiverState.AwaitingOffer)
    val state: StateFlow<ReceiverState> = mutableState.asStateFlow()

    /** Completed when the user asks to cancel. */
    private val cancelledLocally = CompletableDeferred<Unit>()

    /**
     * Since when this receiver or its sender has been holding the conversation still, or null
     * while neither does.
     */
    @Volatile
    internal var heldSince: ComparableTimeMark? = null

    val peer: Peer get() = channel.peer

    /** The sender's device. */
    val sender: DeviceId get() = peer.deviceId

    /** The sender's offer, set once it has arrived. */
    lateinit var offer: ControlMessage.Offer
        private set

    /**
     * Runs the receive conversation to its end, then closes the channel. Reports exactly one terminal
     * [InboundOutcome]; protocol-visible per-transfer failures map to an [ErrorCode] plus an outcome.
     * Cancellation is rethrown.
     */
    suspend fun run(): InboundOutcome = coroutineScope {
        val keepAlive = Liveness.launchKeepAlive(this, channel, connection)
        val reading = Inbox(this, channel)
        // The finally block runs on success, on failure and on cancellation of the scope, so the
        // keep-alive, the reader and the channel are always released once the conversation stops.
        try {
            val outcome = Conversation(this, reading).run()
            // The Ended state is published before the channel closes; if the conversation throws,
            // the state is never set to Ended.
            mutableState.value = ReceiverState.Ended(outcome)
            outcome
        } finally {
            keepAlive.cancel()
            reading.cancel()
            channel.close()
        }
    }

    /** Records that the local user asked to cancel. */
    fun cancel() {
        // Completing an already completed deferred returns false and has no effect, so repeated
        // calls are harmless.
        cancelledLocally.complete(Unit)
    }

    /** Closes the channel outright. */
    internal fun drop() {
        // Unlike run, this only closes the channel; the keep-alive and reader end on their own
        // when it fails under them.
        channel.close()
    }

    /**
     * Everything the receiver does with an open channel, driven by the events read into
     * [inbox].
     */
    private inner class Conversation(
        private val scope: CoroutineScope,
        private val reading: Inbox,
    ) {
        private val inbox: ReceiveChannel<Incoming> = reading.events

        /** The file currently being stored; starts out as an already completed job. */
        private var lastStore: Job = Job().apply { complete() }

        /** Set when storing the file currently being taken has failed with the given code. */
        private val storeFailed = CompletableDeferred<ErrorCode>()

        /**
         * Whether this receiver has asked the sender to hold still, and whether the sender
         * holds still on its own; [noteHeld] runs on every change to either.
         */
        private var pausedHere = false
        private var senderHolds = false

        private fun setPausedHere(value: Boolean) {
            pausedHere = value
            noteHeld()
        }

        private fun setSenderHolds(value: Boolean) {
            senderHolds = value
            noteHeld()
        }

        private fun noteHeld() {
            // Restarts the clock only when neither side held before: while either still holds, the
            // existing mark is kept, so a pause from one side followed by one from the other
            // counts from the first. Clearing needs both to be false.
            heldSince = if (pausedHere || senderHolds) {
                heldSince ?: connection.clock.markNow()
            } else null
        }

        /**
         * Takes note of a pause or resume from the sender. Returns whether it changed the
         * sender's stance.
         */
        private fun senderHeld(message: ControlMessage?): Boolean = when (message) {
            ControlMessage.Pause, ControlMessage.Resume -> {
                val holds = message == ControlMessage.Pause
                // A repeated Pause or Resume from the sender leaves the stance and the held mark
                // untouched and reports no change.
                if (holds != senderHolds) {
                    setSenderHolds(holds)
                    true
                } else false
            }
            else -> false
        }

        /**
         * Asks the sender to pause or resume.
         *
         * @return false when the request could not be sent within [PROGRESS_TIMEOUT].
         */
        suspend fun hold(paused: Boolean): Boolean {
            val message = if (paused) ControlMessage.Pause else ControlMessage.Resume
            val done = withTimeoutOrNull(PROGRESS_TIMEOUT) { channel.writeControl(message.encode()) }
            // On timeout the local pause flag stays as it was, so the held mark is not moved for a
            // request the sender may never have seen.
            if (done == null) return false
            setPausedHere(paused)
            return true
        }

        /**
         * Offer and decision happen before anything is written, so an early End needs no cleanup
         * and returns directly.
         */
        suspend fun run(): InboundOutcome {
            val offer =
                when (val awaited = awaitOffer()) {
                    is Step.Continue -> awaited.value
                    is Step.End -> return awaited.outcome
                }
            val accepted =
                when (val decided = decide(offer)) {
                    is Step.Continue -> decided.value
                    is Step.End -> return decided.outcome
                }
            // Stays ConnectionLost if cancellation escapes receive, so cleanup sees a non-success
            // outcome and removes the partial transfer.
            var outcome: InboundOutcome = InboundOutcome.ConnectionLost
            try {
                outcome =
                    try {
                        receive(offer, accepted)
                    } catch (cancellation: CancellationException) {
                        // Rethrown before the generic Exception catch below, which would otherwise
                        // swallow cancellation and turn it into an Internal failure.
                        throw cancellation
                    } catch (e: ConnectionLostException) {
                        // A lost connection cannot carry an ErrorCode to the peer, so it ends with
                        // an outcome only.
                        InboundOutcome.ConnectionLost
                    } catch (e: StorageException) {
                        fail(ErrorCode.Storage)
                    } catch (failure: Exception) {
                        // A failure we did not anticipate: report it to the diagnostics sink
                        // before failing the transfer.
                        onUnexpectedFailure(failure)
                        // Catch order matters: ConnectionLostException and StorageException must
                        // stay above this clause or they would be reported as Internal.
                        fail(ErrorCode.Internal)
                    }
            } finally {
                // Always remove a partially-received transfer. Run under NonCancellable so suspend
                // cleanup still completes when reached via cancellation.
                withContext(NonCancellable) { cleanup(accepted, outcome) }
            }
            // Returned only after cleanup has finished for this outcome.
            return outcome
        }

        /**
         * Waits, bounded by [offerTimeout], for the first offer from the peer.
         * A peer ping doesn't reset the clock, so a device that connects but
         * never sends the offer still yields [InboundOutcome.NotATransfer];
         * so do a silent wind-down, a timeout and a local cancellation.
         */
        suspend fun awaitOffer(): Step<ControlMessage.Offer> {
            // The deadline is fixed once before the loop, so every iteration, including one woken
            // by a ping, waits only for what is left of the same budget.
            val deadline = connection.clock.markNow() + offerTimeout
            while (true) {
                when (
                    val incoming = select<Incoming?> {
                        // A local cancel resolves the select to null, the same as a timeout, so
                        // both end as NotATransfer without sending anything.
                        cancelledLocally.onAwait { null }
                        inbox.onReceive { it }
                        onTimeout(deadline.remaining()) { null }
                    } ?: return Step.End(InboundOutcome.NotATransfer)
                ) {
                    is Incoming.Control ->
                        when (val parsed = ControlMessage.parse(incoming.plaintext)) {
                            is Parsed.Valid ->
                                when (val message = parsed.value) {
                                    is ControlMessage.Offer ->
                                        return Step.Continue(message)
                                    // A cancel or error from the peer ends quietly: no violation
                                    // is reported, because the peer itself chose to stop.
                                    ControlMessage.Cancel,
                                    is ControlMessage.Error,
                                    -> return Step.End(InboundOutcome.NotATransfer)
                                    // Any other message before the offer
                                    else -> return violation(InboundOutcome.NotATransfer)
                                }
                            is Parsed.Declined -> {
                                // The decline is sent to the peer before ending, so the peer
                                // learns the reason rather than seeing the connection simply drop.
                                sendTerminal(ControlMessage.Decline(parsed.reason))
                                return Step.End(InboundOutcome.Declined(parsed.reason))
                            }
                            is Parsed.Fatal -> return violation(InboundOutcome.NotATransfer)
                        }
                    Incoming.EndOfStream, is Incoming.ConnectionLost ->
                        return Step.End(InboundOutcome.NotATransfer)
                    Incoming.Ping -> Unit // keepalive — the deadline keeps running
                    is Incoming.Data -> return violation(InboundOutcome.NotATransfer)
                }
            }
        }

        // region Offer decision
        suspend fun decide(offer: ControlMessage.Offer): Step<InboundTransfer> {
            // Set before the decision starts, so observers see the offer for as long as it is
            // being decided.
            mutableState.value = ReceiverState.Deciding(offer)
            this@ReceiverSession.offer = offer
            // The decision may open a transfer before it returns; keep hold of it so that
            // abandoning the decision can clean up exactly that value.
            var opened: InboundTransfer? = null
            // The callback runs inside the decision coroutine, so a transfer opened just before
            // cancellation is still recorded here for abandon() to find.
            val deciding = scope.async { decideOffer(offer) { opened = it } }

            try {
                while (true) {
                    // Racing all three sources means a local cancel or a sender message is seen
                    // while the decision is still pending, not only after it returns.
                    when (val event = select<Event> {
                        deciding.onAwait { Event.Decided(it) }
                        cancelledLocally.onAwait { Event.CancelledLocally }
                        inbox.onReceive { Event.Received(it) }
                    }) {
                        Event.CancelledLocally -> {
                            val reason = DeclineReason.Cancelled
                            // The local outcome goes to whatever the decision opened, while the
                            // sender is told Decline with reason Cancelled.
                            abandon(deciding, { opened }, InboundOutcome.Cancelled(byPeer = false))
                            sendTerminal(ControlMessage.Decline(reason))
                            return Step.End(InboundOutcome.Declined(reason))
                        }
                        is Event.Decided -> when (val decision = event.decision) {
                            is Decision.Accept -> return Step.Continue(decision.transfer)
                            is Decision.Decline -> {
                                sendTerminal(ControlMessage.Decline(decision.reason))
                                return Step.End(InboundOutcome.Declined(decision.reason))
                            }
                            is Decision.Failed -> {
                                sendTerminal(ControlMessage.Error(decision.code))
                                return Step.End(InboundOutcome.Failed(decision.code, byPeer = false))
                            }
                            // Nothing is sent on Drop, so the sender gets no answer from this
                            // phase.
                            Decision.Drop -> return Step.End(InboundOutcome.Withdrawn)
                        }
                        is Event.Received -> when (val incoming = event.incoming) {
                            // Pings only show the link is alive; the loop keeps waiting for the
                            // decision.
                            Incoming.Ping -> {}
                            is Incoming.Control -> when (val message = incoming.message()) {
                                // Pause and Resume are only accepted when senderHeld() allows them.
                                ControlMessage.Pause, ControlMessage.Resume -> if (!senderHeld(message)) {
                                    abandon(deciding, { opened }, InboundOutcome.Failed(ErrorCode.InvalidMessage, byPeer = false))
                                    return violation(InboundOutcome.Withdrawn)
                                }
                                // The sender cancelled or failed before any answer.
                                ControlMessage.Cancel, is ControlMessage.Error -> {
                                    val theirs = if (message is ControlMessage.Error) {
                                        InboundOutcome.Failed(message.code, byPeer = true)
                                    } else InboundOutcome.Cancelled(byPeer = true)
                                    // abandon() returning false leaves admission to record that
                                    // the sender withdrew this offer.
                                    if (!abandon(deciding, { opened }, theirs))
                                        admission.withdrawn(channel.peer, offer, theirs)
                                    return Step.End(InboundOutcome.Withdrawn)
                                }
                                else -> {
                                    abandon(deciding, { opened }, InboundOutcome.Failed(ErrorCode.InvalidMessage, byPeer = false))
                                    return violation(InboundOutcome.Withdrawn)
                                }
                            }
                            // Chunks have not even been promised, since no Accept has been sent.
                            is Incoming.Data -> {
                                abandon(deciding, { opened }, InboundOutcome.Failed(ErrorCode.InvalidMessage, byPeer = false))
                                return violation(InboundOutcome.Withdrawn)
                            }
                            // The connection ended before any answer.
                            Incoming.EndOfStream, is Incoming.ConnectionLost -> {
                                // No terminal message is sent, since the connection is already
                                // gone.
                                abandon(deciding, { opened }, InboundOutcome.ConnectionLost)
                                return Step.End(InboundOutcome.Withdrawn)
                            }
                        }
                        else -> error("unexpected $event")
                    }
                }
            } finally {
                // Never leave the decision running once this phase is over.
                deciding.cancel()
            }
        }
        // endregion

        /**
         * Stops the pending decision and, if a transfer was already opened, finishes it
         * with [outcome] regardless of cancellation. Returns whether there was one.
         */
        suspend fun abandon(
            deciding: Deferred<out Decision>,
            opened: () -> InboundTransfer?,
            outcome: InboundOutcome,
        ): Boolean {
            // Waits for the decision to stop fully, so no transfer can be opened after the check
            // below.
            deciding.cancelAndJoin()

            val transfer = opened() ?: return false
            // Runs even if the caller is being cancelled, so an opened transfer always gets its
            // outcome.
            withContext(NonCancellable) { transfer.end(outcome) }
            return true
        }

        /**
         * Runs until the transfer completes, fails, is cancelled, or the connection dies.
         * The consumer's pause wishes are fed in alongside and stopped when it returns.
         */
        suspend fun receive(offer: ControlMessage.Offer, transfer: InboundTransfer): InboundOutcome {
            // Conflated, so only the consumer's latest pause wish is kept; an older wish not yet
            // read is dropped when a newer one arrives.
            val wishes = scope.produce(capacity = Channel.CONFLATED) {
                transfer.pausedHere.collect { send(it) }
                // Kept open once a finite flow ends, so the select below never reads a closed
                // channel.
                awaitCancellation()
            }
            try {
                return receive(offer, transfer, wishes)
            } finally {
                // Stops the collector of transfer.pausedHere once receiving ends, whichever way it
                // ends, so it does not keep running in the conversation's scope.
                wishes.cancel()
            }
        }

        /**
         * Holds the stream until the consumer asks to resume. Returns `null` once it is
         * resumed, or the outcome when the transfer ends while held.
         */
        suspend fun heldBeforeAccept(
            transfer: InboundTransfer,
            wishes: ReceiveChannel<Boolean>,
        ): InboundOutcome? {
            // If the hold cannot be sent, the connection is treated as lost before anything is
            // reported to the transfer.
            if (!hold(true)) return InboundOutcome.ConnectionLost
            transfer.pausedBySender(senderHolds)

            while (true) {
                val event = select<Event> {
                    cancelledLocally.onAwait { Event.CancelledLocally }
                    wishes.onReceive { Event.Wished(it) }
                    inbox.onReceive { Event.Received(it) }
                }

                when (event) {
                    Event.CancelledLocally -> {
                        sendTerminal(ControlMessage.Cancel)
                        return InboundOutcome.Cancelled(false)
                    }

                    is Event.Wished -> if (!event.paused) {
                        return if (hold(false)) null else InboundOutcome.ConnectionLost
                    }

                    is Event.Received -> when (val incoming = event.incoming) {
                        Incoming.Ping -> Unit

                        // The stream ending while held counts as a lost connection, not a clean
                        // finish.
                        Incoming.EndOfStream, is Incoming.ConnectionLost -> return InboundOutcome.ConnectionLost

                        is Incoming.Data -> return violation()

                        is Incoming.Control -> {
                            val message = incoming.message()
                            when {
                                // The true flag marks the cancel or error as coming from the
                                // remote side, unlike the local cancel above, which passes false.
                                message == ControlMessage.Cancel -> return InboundOutcome.Cancelled(true)
                                message is ControlMessage.Error -> return InboundOutcome.Failed(message.code, true)
                                // A hold message from the sender only updates its held state; the
                                // loop keeps waiting for the consumer to resume.
                                senderHeld(message) -> transfer.pausedBySender(senderHolds)
                                else -> return violation()
                            }
                        }
                    }

                    else -> error("unexpected $event")
                }
            }
        }

        suspend fun receive(
            offer: ControlMessage.Offer,
            transfer: InboundTransfer,
            wishes: ReceiveChannel<Boolean>,
        ): InboundOutcome {
            // If the user paused before accepting, that hold is handled first.
            if (wishes.receive()) heldBeforeAccept(transfer, wishes)?.let { return it }

            // What earlier attempts already hold: partial offsets, finished
            // items and the bytes in total.
            val held = transfer.held()
            val heldOffsets = held.filterIsInstance<HeldItem.Partial>().associate { it.index to it.offset }
            // Indexed by offer position. An item is true once its bytes are all received, even
            // before storing finishes.
            val committed = BooleanArray(offer.items.size)
            held.filterIsInstance<HeldItem.Done>().forEach { committed[it.index] = true }
            val receivedBytes = Ref.LongRef().apply {
                // Example: a finished item of 100 bytes and a partial one held up to 40 start the
                // count at 140.
                element = held.sumOf { when (it) {
                    is HeldItem.Done -> offer.items[it.index].size
                    is HeldItem.Partial -> it.offset
                } }
            }
            // Published before the Accept so the UI shows the held progress straight away.
            receivePublish(offer, committed, receivedBytes)

            // The Accept naming what was held earlier must be written within the
            // progress timeout.
            withTimeoutOrNull(PROGRESS_TIMEOUT) { sendAccept(held) }
                ?: return InboundOutcome.ConnectionLost
            // Applied after the Accept is written, so the sender's state reaches the transfer
            // before any new frame.
            transfer.pausedBySender(senderHolds)

            // -1 means no item is open. Remaining is meaningful only while one is.
            var current = -1
            var remaining = 0L
            // The deadline waits for the next progress. The first one also
            // allows for hashing the partly held bytes; a PING does not
            // renew it.
            var deadline = connection.clock.markNow() +
                PROGRESS_TIMEOUT +
                hashingAllowance(heldOffsets.values.sum())
            while (true) {
                val complete = committed.all { it }
                val senderMayWork = !pausedHere && !senderHolds
                when (val event = select<Event> {
                    cancelledLocally.onAwait { Event.CancelledLocally }
                    storeFailed.onAwait { Event.StoreFailed(it) }
                    // The last store is joined only once every item is committed. Before that, its
                    // finish says nothing about the whole transfer.
                    if (complete) lastStore.onJoin { Event.EverythingStored }
                    wishes.onReceive { Event.Wished(it) }
                    inbox.onReceive { Event.Received(it) }
                    // A pause here or at the sender can stop all frames.
                    // That is an agreed standstill, and therefore it may not
                    // turn into a connection-lost error.
                    if (!complete && senderMayWork) {
                        onTimeout(deadline.remaining()) {
                            Event.NoProgress
                        }
                    }
                }) {
                    Event.CancelledLocally -> {
                        sendTerminal(ControlMessage.Cancel)
                        return InboundOutcome.Cancelled(byPeer = false)
                    }
                    is Event.StoreFailed -> return fail(event.code)
                    // Done only after the last store; a failed store still
                    // wins.
                    Event.EverythingStored -> {
                        // Both events can be ready in the same round, so a failed store is checked
                        // again before Complete is sent.
                        if (storeFailed.isCompleted) return fail(storeFailed.await())
                        sendTerminal(ControlMessage.Complete)
                        return InboundOutcome.Completed
                    }
                    is Event.Wished ->
                        if (event.paused != pausedHere) {
                            // A failed pause or resume message ends the transfer as a lost
                            // connection.
                            if (!hold(event.paused)) return InboundOutcome.ConnectionLost
                            // Show the new pause state.
                            receivePublish(offer, committed, receivedBytes)
                        }
                    Event.NoProgress -> return InboundOutcome.ConnectionLost
                    is Event.Received -> when (val incoming = event.incoming) {
                        // Skipping the deadline renewal keeps a sender that only sends PINGs from
                        // holding the transfer open for ever.
                        Incoming.Ping -> continue
                        Incoming.EndOfStream, is Incoming.ConnectionLost -> return InboundOutcome.ConnectionLost
                        is Incoming.Control -> when (val message = incoming.message()) {
                            ControlMessage.Cancel -> return InboundOutcome.Cancelled(byPeer = true)
                            is ControlMessage.Error -> return InboundOutcome.Failed(message.code, byPeer = true)
                            ControlMessage.Pause, ControlMessage.Resume -> {
                                // A Pause or Resume that does not change the sender's hold state
                                // is rejected as a violation.
                                if (!senderHeld(message)) return violation()
                                transfer.pausedBySender(senderHolds)
                                // The status change is visible in the UI even
                                // without further progress.
                                receivePublish(offer, committed, receivedBytes)
                            }
                            is ControlMessage.Item -> {
                                // The first uncommitted index is the only item the sender may
                                // start next.
                                val expected = committed.indexOfFirst { !it }
                                // An item starts from zero or exactly where
                                // the held part ends.
                                val heldOffset = heldOffsets[message.index] ?: 0L
                                // Only one item may be open at a time (current >= 0 means one is),
                                // and items must arrive in offer order, skipping those already
                                // committed.
                                if (current >= 0 || message.index != expected ||
                                    (message.offset != 0L && message.offset != heldOffset) || senderHolds
                                ) return violation()
                                transfer.begin(message.index, message.offset)
                                // Starting over from zero drops the held bytes
                                // from the count.
                                receivedBytes.element += message.offset - heldOffset
                                current = message.index
                                // Example: for an item of 100 bytes resumed at offset 40, 60 bytes
                                // are still due before ItemDone is allowed.
                                remaining = offer.items[current].size - message.offset
                                receivePublish(offer, committed, receivedBytes)
                            }
                            is ControlMessage.ItemDone -> {
                                // ItemDone must close the open item, and only after exactly all of
                                // its bytes have arrived.
                                if (message.index != current || remaining != 0L || senderHolds) return violation()
                                committed[current] = true
                                // Storing follows the earlier items; the loop
                                // goes on meanwhile.
                                storeAfterEarlierOnes(transfer, current)
                                current = -1
                                receivePublish(offer, committed, receivedBytes)
                            }
                            else -> return violation()
                        }
                        is Incoming.Data -> {
                            val body = incoming.bytes
                            // Data is accepted only inside an open item, and never past its
                            // declared size, so remaining cannot go negative.
                            if (current < 0 || body.size > remaining || senderHolds) return violation()
                            transfer.append(body)
                            remaining -= body.size
                            receivedBytes.element += body.size
                            receivePublish(offer, committed, receivedBytes)
                        }
                    }
                    else -> error("unexpected $event")
                }
                // Every event except a PING renews the deadline, because a PING jumps straight to
                // the next round with continue. User wishes and pause changes renew it too.
                deadline = connection.clock.markNow() + PROGRESS_TIMEOUT
            }
        }

        /** Stops reading, sends [message] as the last word and closes; returns the peer's answer. */
        private suspend fun sendTerminal(message: ControlMessage): ControlMessage? {
            reading.stop()
            return Closing.sendTerminal(channel, message)
        }

        /** Tells the sender it broke the protocol, then ends with [outcome]. */
        private suspend fun violation(outcome: InboundOutcome): Step<Nothing> {
            sendTerminal(ControlMessage.Error(ErrorCode.InvalidMessage))
            return Step.End(outcome)
        }

        private suspend fun violation(): InboundOutcome = fail(ErrorCode.InvalidMessage)

        /** Reports [code] to the sender and ends as failed on this side. */
        private suspend fun fail(code: ErrorCode): InboundOutcome {
            sendTerminal(ControlMessage.Error(code))
            return InboundOutcome.Failed(code, byPeer = false)
        }

        /** Lets the stores still running finish, then ends [transfer] with [outcome]. */
        private suspend fun cleanup(transfer: InboundTransfer, outcome: InboundOutcome) {
            lastStore.join()
            transfer.end(outcome)
        }

        private fun receivePublish(offer: ControlMessage.Offer, committed: BooleanArray, receivedBytes: Ref.LongRef) {
            mutableState.value = ReceiverState.Receiving(
                offer, committed.count { it }, receivedBytes.element, pausedOrNull(pausedHere, senderHolds),
            )
        }

        /** Answers the offer with what is already held, so the sender sends only the rest. */
        private suspend fun sendAccept(held: List<HeldItem>) {
            channel.writeControl(ControlMessage.Accept(held).encode())
        }

        /** Stores item [index] once every earlier store has finished; a failure ends the transfer. */
        private fun storeAfterEarlierOnes(transfer: InboundTransfer, index: Int) {
            val earlier = lastStore
            lastStore = scope.launch {
                earlier.join()
                if (storeFailed.isCompleted) return@launch
                try {
                    transfer.store(index)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (e: StorageException) {
                    storeFailed.complete(ErrorCode.Storage)
                } catch (e: InvalidContentException) {
                    storeFailed.complete(ErrorCode.InvalidMessage)
                } catch (failure: Exception) {
                    onUnexpectedFailure(failure)
                    storeFailed.complete(ErrorCode.Internal)
                }
            }
        }
    }

    /** Result of one conversation step: either go on with a value or end with an outcome. */
    private sealed interface Step<out T> {
        // Carries the value the next step needs.
        class Continue<T>(val value: T) : Step<T>

        // Step<Nothing> lets an End stand in for any Continue type.
        class End(val outcome: InboundOutcome) : Step<Nothing>
    }

    private suspend fun decideOffer(offer: ControlMessage.Offer, opened: (InboundTransfer) -> Unit): Decision =
        admission.decide(peer, peerHello, offer).also { if (it is Decision.Accept) opened(it.transfer) }

    /** What woke a conversation that waits on several sources at once. */
    private sealed interface Event {
        data object CancelledLocally : Event
        class Decided(val decision: Decision) : Event
        class Received(val incoming: Incoming) : Event
        class Wished(val paused: Boolean) : Event
        class StoreFailed(val code: ErrorCode) : Event
        data object EverythingStored : Event
        data object NoProgress : Event
    }

    /** What accepting a connection produced: a session ready to run, or none. */
    sealed interface AcceptResult {
        class Ready(val session: ReceiverSession) : AcceptResult

        class NoSession(val failure: HandshakeFailure?) : AcceptResult
    }

    companion object {
        /** A sender that does not move on within this is treated as gone. */
        val OFFER_TIMEOUT = 120.seconds

        /** The same, for each message. */
        internal val PROGRESS_TIMEOUT = 120.seconds

        /** Assumed hashing throughput, in bytes per second. */
        private const val HASHING_BYTES_PER_SECOND = 16L * 1024 * 1024

        /** How long hashing [bytes] may take. */
        internal fun hashingAllowance(bytes: Long): Duration = (bytes.toDouble() / HASHING_BYTES_PER_SECOND).seconds

        /** Runs the handshake on an accepted [connection] and builds a session when it succeeds. */
        suspend fun accept(
            connection: RawConnection,
            crypto: CryptoProvider,
            identity: DeviceIdentity,
            hello: Hello,
            admission: Admission,
            clock: TimeSource.WithComparableMarks = TimeSource.Monotonic,
            onUnexpectedFailure: (Throwable) -> Unit = {},
        ): AcceptResult {
            val monitored = MonitoredConnection(connection, clock)
            when (val result = SecureChannel.accept(monitored, crypto, identity, hello)) {
                is HandshakeResult.Established -> return AcceptResult.Ready(
                    ReceiverSession(result.channel, monitored, result.peerHello, admission, onUnexpectedFailure = onUnexpectedFailure),
                )
                is HandshakeResult.InvalidHello ->
                    Closing.sendTerminal(result.channel, ControlMessage.Error(ErrorCode.InvalidMessage))
                is HandshakeResult.Failed -> return AcceptResult.NoSession(result.failure)
            }
            return AcceptResult.NoSession(null)
        }
    }
}
