/*
 * Accepts incoming connections, runs each one's handshake and receiver session, and decides which
 * offered transfers may proceed. Every change to the bookkeeping maps and lists runs on the
 * single-lane `serial` dispatcher, while handshakes and sessions run on `sessions`. The lane is
 * released whenever a step suspends, so claims in `deciding` keep a decision, a cancel or an
 * `ifIdle` job from overlapping on the same (sender, transferId). Accepted transfers enter `live`
 * and the public counts. Paused ones keep a slot until too many pile up.
 */
package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.DeviceIdentity
import com.solrifen.escaperope.core.channel.Peer
import com.solrifen.escaperope.core.channel.RawConnection
import com.solrifen.escaperope.core.crypto.CryptoProvider
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.DeclineReason
import com.solrifen.escaperope.core.protocol.message.Hello
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.message.TransferId
import java.util.concurrent.CancellationException
import kotlin.coroutines.ContinuationInterceptor
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class InboundServer internal constructor(
    private val scope: CoroutineScope,
    private val source: ConnectionSource,
    private val crypto: CryptoProvider,
    private val identity: DeviceIdentity,
    private val hello: () -> Hello,
    private val ledger: InboundLedger,
    private val admission: Admission,
    private val clock: TimeSource.WithComparableMarks = TimeSource.Monotonic,
    private val onUnexpectedFailure: (Throwable) -> Unit = {},
    private val onDeclined: (Peer, ControlMessage.Offer, DeclineReason) -> Unit = { _, _, _ -> },
) : TransferLock {
    // A connection still in its handshake, kept with its remote address for the per-address limit.
    private class Handshaking(val connection: RawConnection, val address: String)

    // Who holds a transfer key: a session deciding on an offer, or outside work (`ifIdle` or
    // cancel) whose `done` completes when it finishes.
    private sealed interface Claim {
        class Deciding(val session: ReceiverSession) : Claim

        class Changing(val done: Job) : Claim
    }

    // An accepted session. Only entries with `takesSlot` count, as moving or paused depending on
    // whether the session is held. Non-user transfers count as neither.
    private class Live(val session: ReceiverSession, val finished: Job, val takesSlot: Boolean) {
        val moving: Boolean get() = takesSlot && session.heldSince == null
        val paused: Boolean get() = takesSlot && session.heldSince != null
    }

    // The scope's own dispatcher when it has one, otherwise `Dispatchers.Default`.
    private val sessions = scope.coroutineContext[ContinuationInterceptor] as? CoroutineDispatcher
        ?: Dispatchers.Default

    // A one-at-a-time view of `sessions`. It serializes the steps that touch the fields below, but
    // each suspension lets another step run.
    private val serial = sessions.limitedParallelism(1)

    private val mutableTransfers = MutableStateFlow<List<ReceiverSession>>(emptyList())

    val transfers: StateFlow<List<ReceiverSession>> = mutableTransfers.asStateFlow()

    // A copy of `live` that is rebuilt after each change, so the two counts can be read off the
    // lane.
    @Volatile
    private var liveSnapshot = emptyList<Live>()

    val liveTransferCount: Int get() = liveSnapshot.count { it.moving }

    val pausedTransferCount: Int get() = liveSnapshot.count { it.paused }
    private val handshaking = ArrayList<Handshaking>()
    private val awaitingOffer = ArrayList<ReceiverSession>()
    private val live = HashMap<Pair<DeviceId, TransferId>, Live>()

    // At most one claim per key. `reserved` counts admissions still being decided that will need a
    // moving slot.
    private val deciding = HashMap<Pair<DeviceId, TransferId>, Claim>()
    private var reserved = 0

    // When each key last had its live session replaced. Entries older than `SUPERSESSION_INTERVAL`
    // are pruned at the next decision.
    private val lastSuperseded = HashMap<Pair<DeviceId, TransferId>, ComparableTimeMark>()

    // Admits connections one after another until `source.next()` returns null.
    fun start(): Job = scope.launch(serial) {
        while (true) admit(source.next() ?: break)
    }

    // Returns false without running `work` if the transfer is claimed or live. Otherwise it runs
    // `work` under a Changing claim and returns true.
    override suspend fun ifIdle(sender: DeviceId, transferId: TransferId, work: suspend () -> Unit): Boolean =
        withContext(serial) {
            val key = sender to transferId
            // Idle means no session is deciding, changing or receiving this transfer.
            if (deciding[key] != null || key in live) return@withContext false
            claimWhile(key, work)
            true
        }

    suspend fun cancel(
        sender: DeviceId,
        transferId: TransferId,
        whenIdle: suspend () -> Unit,
    ): ReceiverSession? = withContext(serial) { cancelOnLane(sender to transferId, whenIdle) }

    // Waits out any Changing claims. Then it cancels the deciding or live session and returns it,
    // or runs `whenIdle` under a claim and returns null.
    private suspend fun cancelOnLane(
        key: Pair<DeviceId, TransferId>,
        whenIdle: suspend () -> Unit,
    ): ReceiverSession? {
        // The check repeats after each join, because another Changing claim may have been
        // installed while this one waited.
        while (true) deciding[key]?.let { if (it is Claim.Changing) it.done.join() else break } ?: break
        return when (val claim = deciding[key]) {
            is Claim.Deciding -> claim.session.also { it.cancel() }
            null -> live[key]?.session?.also { it.cancel() } ?: run {
                claimWhile(key, whenIdle)
                null
            }

            is Claim.Changing -> error("joined above")
        }
    }

    // The claim is removed and `done` completed even if `work` throws, so waiters in the loops
    // above always resume.
    private suspend fun claimWhile(key: Pair<DeviceId, TransferId>, work: suspend () -> Unit) {
        val done = Job()
        deciding[key] = Claim.Changing(done)
        try {
            work()
        } finally {
            deciding.remove(key)
            done.complete()
        }
    }

    // Evicts before adding, oldest first. With four handshakes from one address, a fifth closes
    // the earliest of those. With sixteen in all, the earliest overall also goes, so one arrival
    // can close two.
    private fun admit(incoming: InboundConnection) {
        val entry = Handshaking(incoming.connection, incoming.remoteAddress)
        val ofSameHost = handshaking.filter { it.address == incoming.remoteAddress }
        if (ofSameHost.size >= MAX_HANDSHAKING_PER_ADDRESS) evict(ofSameHost.first())
        if (handshaking.size >= MAX_HANDSHAKING) evict(handshaking.first())
        handshaking.add(entry)
        scope.launch(serial) {
            try {
                serve(entry)
            } catch (failed: CancellationException) {
                throw failed
            } catch (failure: Exception) {
                entry.connection.close()
                onUnexpectedFailure(failure)
            }
        }
    }

    private fun evict(entry: Handshaking) {
        handshaking.remove(entry)
        entry.connection.close()
    }

    // Runs one connection to its end: the handshake, then waiting for an offer, then the session.
    private suspend fun serve(entry: Handshaking) {
        val holder = SessionHolder()
        val result = try {
            val ownHello = hello()
            withContext(sessions) {
                ReceiverSession.accept(
                    connection = entry.connection,
                    crypto = crypto,
                    identity = identity,
                    hello = ownHello,
                    admission = ConnectionAdmission(holder),
                    clock = clock,
                    onUnexpectedFailure = onUnexpectedFailure,
                )
            }
        } finally {
            // The entry leaves the handshake list whether the handshake succeeds, fails or throws.
            handshaking.remove(entry)
        }

        val session = (result as? ReceiverSession.AcceptResult.Ready)?.session ?: return

        // The eighth waiting session is the limit, so a ninth drops the earliest waiter.
        if (awaitingOffer.size >= MAX_AWAITING_OFFER) awaitingOffer.removeFirst().drop()
        awaitingOffer.add(session)
        holder.session = session
        // A session is shown among the transfers once it receives an offer meant for the user.
        val shown = scope.launch(serial) {
            val state = session.state.first { it is ReceiverState.Receiving || it is ReceiverState.Ended }
            if (state is ReceiverState.Receiving && state.offer.isForTheUser()) mutableTransfers.update { it + session }
        }

        try {
            val outcome = withContext(sessions) { session.run() }
            val offer = holder.offer
            // `holder.offer` is set only once an offer reached the decision step, so a decline
            // without one is not reported.
            if (outcome is InboundOutcome.Declined && offer != null) {
                onDeclined(session.peer, offer, outcome.reason)
            }
        } finally {
            shown.cancel()
            awaitingOffer.remove(session)
            mutableTransfers.update { it - session }
            holder.key?.let { key ->
                if (live[key]?.session === session) {
                    live.remove(key)
                    liveSnapshot = live.values.toList()
                }
            }
            // Completed last, so anyone joining `finished` sees the live entry and lists already
            // cleaned up.
            holder.finished.complete()
        }
    }

    // The admission each session consults. It serializes decisions per key and enforces slot
    // limits before asking the outer `admission`.
    private inner class ConnectionAdmission(private val holder: SessionHolder) : Admission {
        override suspend fun decide(peer: Peer, peerHello: Hello, offer: ControlMessage.Offer): Decision =
            withContext(serial) {
                val key = peer.deviceId to offer.transferId
                holder.offer = offer
                // The offer has arrived, so the session no longer counts as waiting for one.
                holder.session?.let { awaitingOffer.remove(it) }
                while (true) deciding[key]?.let { if (it is Claim.Changing) it.done.join() else break } ?: break
                // Marks the key as being decided, so a cancel reaches this session instead of
                // running `whenIdle`.
                holder.session?.let { deciding[key] = Claim.Deciding(it) }
                try {
                    decideAlone(key, peer, peerHello, offer)
                } finally {
                    deciding.remove(key)
                }
            }

        private suspend fun decideAlone(
            key: Pair<DeviceId, TransferId>,
            peer: Peer,
            peerHello: Hello,
            offer: ControlMessage.Offer,
        ): Decision {
            // A new connection for a live transfer replaces it, but only once per interval.
            lastSuperseded.entries.removeAll { it.value.elapsedNow() >= SUPERSESSION_INTERVAL }
            live[key]?.let {
                // A second replacement of the same key within five seconds is dropped, and the
                // live session is kept.
                if (key in lastSuperseded) return Decision.Drop
                lastSuperseded[key] = clock.markNow()

                // The old session is dropped and its `serve` cleanup awaited before the ledger
                // lookup.
                it.session.drop()
                it.finished.join()
            }

            val prior = ledger.lookup(peer.deviceId, offer)
            val resumable = prior is InboundLedger.Lookup.Resume
            val takesSlot = resumable || prior == InboundLedger.Lookup.New
            val forUser = takesSlot && offer.isForTheUser()
            val held = (prior as? InboundLedger.Lookup.Resume)?.record?.isPaused == true
            // A resumed transfer that was paused needs no new moving slot. A paused transfer never
            // counts as moving.
            val needsNewSlot = forUser && !held
            if (forUser) makeRoomForOneMore()
            // At most eight transfers may be moving at once, counting pending decisions.
            if (needsNewSlot && live.values.count { it.moving } + reserved >= AcceptancePolicy.MAX_LIVE_TRANSFERS) {
                // A resume is dropped rather than declined as Busy.
                return if (resumable) Decision.Drop else Decision.Decline(DeclineReason.Busy)
            }

            // The reservation covers the suspension inside `admission.decide`, so concurrent
            // decisions cannot all pass the check above.
            if (needsNewSlot) reserved++
            val decision = try {
                admission.decide(peer, peerHello, offer)
            } finally {
                if (needsNewSlot) reserved--
            }
            if (decision is Decision.Accept) {
                holder.key = key

                holder.session?.let { live[key] = Live(it, holder.finished, takesSlot = forUser) }
                liveSnapshot = live.values.toList()
            }
            return decision
        }

        // Drops the longest-paused transfer once too many paused ones hold a slot.
        private suspend fun makeRoomForOneMore() {
            // Slot-holding paused sessions, paired with when they were held.
            val held = live.values.mapNotNull { e -> e.session.heldSince?.takeIf { e.takesSlot }?.let { e to it } }
            // With sixteen already paused, the one held earliest is dropped and its cleanup
            // awaited.
            if (held.size < MAX_PAUSED_CONNECTIONS) return
            val oldest = held.minBy { it.second }.first
            oldest.session.drop()
            oldest.finished.join()
        }

        override suspend fun withdrawn(peer: Peer, offer: ControlMessage.Offer, outcome: InboundOutcome) {
            withContext(serial) {
                admission.withdrawn(peer, offer, outcome)
            }
        }
    }

    // Shared by `serve` and its `ConnectionAdmission`. `finished` completes when `serve` has
    // cleaned up.
    private class SessionHolder {
        var session: ReceiverSession? = null
        var key: Pair<DeviceId, TransferId>? = null
        var offer: ControlMessage.Offer? = null
        val finished = Job()
    }

    companion object {
        /**
         * Handshakes in progress before the oldest is closed.
         */
        const val MAX_HANDSHAKING = 16

        const val MAX_HANDSHAKING_PER_ADDRESS = 4

        /**
         * Sessions waiting for an offer before the oldest is dropped.
         */
        const val MAX_AWAITING_OFFER = 8

        const val MAX_PAUSED_CONNECTIONS = 16

        val SUPERSESSION_INTERVAL = 5.seconds
    }
}

/** Does this offer reach the user? True when any item is not a Notification. */
internal fun ControlMessage.Offer.isForTheUser(): Boolean =
    items.any { it.kind != ItemKind.Notification }
