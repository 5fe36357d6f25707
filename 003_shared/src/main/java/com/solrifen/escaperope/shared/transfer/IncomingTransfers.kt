package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.channel.DeviceIdentity
import com.solrifen.escaperope.core.channel.Peer
import com.solrifen.escaperope.core.crypto.CryptoProvider
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.DeclineReason
import com.solrifen.escaperope.core.protocol.message.HeldItem
import com.solrifen.escaperope.core.protocol.message.Hello
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.core.protocol.text.DisplayText
import com.solrifen.escaperope.core.session.AcceptancePolicy
import com.solrifen.escaperope.core.session.Admission
import com.solrifen.escaperope.core.session.ConnectionSource
import com.solrifen.escaperope.core.session.Decision
import com.solrifen.escaperope.core.session.InboundLedger
import com.solrifen.escaperope.core.session.InboundOutcome
import com.solrifen.escaperope.core.session.InboundRecord
import com.solrifen.escaperope.core.session.InboundRecordStore
import com.solrifen.escaperope.core.session.InboundServer
import com.solrifen.escaperope.core.session.InboundStorage
import com.solrifen.escaperope.core.session.InboundTransfer
import com.solrifen.escaperope.core.session.ReceiverSession
import com.solrifen.escaperope.core.session.ReceiverState
import com.solrifen.escaperope.core.session.ResumingAdmission
import com.solrifen.escaperope.core.session.TransferLock
import com.solrifen.escaperope.shared.history.Direction
import com.solrifen.escaperope.shared.history.HistoryEntry
import com.solrifen.escaperope.shared.history.HistoryOutcome
import com.solrifen.escaperope.shared.history.TransferHistory
import com.solrifen.escaperope.shared.history.isUnfinished
import com.solrifen.escaperope.shared.trust.TrustStore
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/**
 * Every transfer this device is receiving, and its inbound queue.
 */
public class IncomingTransfers(
    scope: CoroutineScope,
    source: ConnectionSource,
    crypto: CryptoProvider,
    identity: DeviceIdentity,
    hello: () -> Hello,
    private val trust: TrustStore,
    knownDevicesOnly: () -> Boolean,
    private val storage: InboundStorage,
    records: InboundRecordStore,
    private val history: TransferHistory,
    nowMillis: () -> Long,
    clock: TimeSource.WithComparableMarks = TimeSource.Monotonic,
    onUnexpectedFailure: (Throwable) -> Unit = {},
    onDeclined: (DeviceId, ControlMessage.Offer, DeclineReason) -> Unit = { _, _, _ -> },
) {
    public val prompts: PendingPrompts = PendingPrompts()
    internal val ledger: InboundLedger = InboundLedger(records, nowMillis)

    private val server: InboundServer =
        InboundServer(
            scope = scope,
            source = source,
            crypto = crypto,
            identity = identity,
            hello = hello,
            ledger = ledger,
            // The history recording wraps admission.
            admission =
                RecordingAdmission(
                    ResumingAdmission(
                        ledger = ledger,
                        storage = storage,
                        newOffers =
                            AcceptancePolicy(
                                directory = trust,
                                storage = storage,
                                prompter = prompts,
                                knownDevicesOnly = knownDevicesOnly,
                                liveTransferCount = { server.liveTransferCount },
                                clock = clock,
                            ),
                        mayResume = { trust.find(it)?.blocked == false },
                        idle =
                            object : TransferLock {
                                override suspend fun ifIdle(
                                    sender: DeviceId,
                                    transferId: TransferId,
                                    work: suspend () -> Unit,
                                ) = server.ifIdle(sender, transferId, work)
                            },
                    ),
                ),
            clock = clock,
            onUnexpectedFailure = onUnexpectedFailure,
            onDeclined = { peer, offer, reason -> onDeclined(peer.deviceId, offer, reason) },
        )

    public val active: StateFlow<List<ReceiverSession>>
        get() = server.transfers

    /**
     * The inbound records still worth showing - this device is not currently receiving them.
     */
    public val waiting: Flow<List<InboundRecord>>
        get() =
            combine(ledger.records, receivingNow()) { records, here ->
                // Only unfinished transfers for the user, holding bytes or paused, newest first.
                waitingRecords(records, here)
            }

    /** Pauses a transfer from this side. */
    public suspend fun pause(
        sender: DeviceId,
        transferId: TransferId,
    ): Boolean = ledger.pauseHere(sender, transferId, paused = true)

    // Returns the ledger's answer, the same as pause.
    public suspend fun resume(
        sender: DeviceId,
        transferId: TransferId,
    ): Boolean = ledger.pauseHere(sender, transferId, paused = false)

    /** The sender and transfer id of every transfer being received right now. */
    private fun receivingNow(): Flow<Set<Pair<DeviceId, TransferId>>> =
        server.transfers.flatMapLatest { sessions ->
            flowOf(sessions.mapTo(mutableSetOf()) { it.sender to it.offer.transferId })
        }

    /**
     * Cancels the transfer, whether it is running or waiting. Returns whether there was one.
     */
    public suspend fun cancel(
        sender: DeviceId,
        transferId: TransferId,
    ): Boolean {
        var cancelled = false
        // A cancelled session may be replaced by a new one for the same transfer before this looks
        // again, so the loop repeats until no session is running and the waiting record can be
        // handled.
        while (true) {
            var held: InboundRecord? = null
            // The ledger record is read inside whenIdle, so it is taken only while no session holds
            // this transfer; it stays null when a session is running.
            val running = server.cancel(sender, transferId, whenIdle = { held = ledger.cancelWaiting(sender, transferId) })
            if (running == null) {
                held?.let { recordCancelled(it) }
                // True if any running session was cancelled on an earlier pass, or a waiting
                // record was found on the last one.
                return cancelled || held != null
            }
            cancelled = true
            // Wait until it has actually gone before looking again.
            running.state.first { it is ReceiverState.Ended }
        }
    }

    /** Records a cancelled waiting transfer in history. */
    private suspend fun recordCancelled(record: InboundRecord) {
        val halted =
            history.entries.value.firstOrNull {
                it.direction == Direction.Received &&
                    it.device == record.sender &&
                    it.transferId == record.transferId
            }
        // The current trusted name wins, then the name from an earlier history entry, and an empty
        // name is used when neither exists.
        val name = trust.find(record.sender)?.name ?: halted?.deviceName ?: ""
        history.record(Direction.Received, record.sender, name, record.offer, HistoryOutcome.Cancelled)
    }

    public fun start(): Job = server.start()

    /**
     * Start-up sweep: drop records past their window, then delete any stored files
     * that no in-progress record accounts for.
     */
    public suspend fun cleanUp() {
        // Expiry runs first so the files of expired records are discarded by it, and orphan
        // deletion only sees records still in progress.
        expire()
        storage.deleteOrphans(ledger.inProgress())
    }

    /** Drop expired records and their files, and end their pauses in history. */
    public suspend fun expire() {
        ledger.expire().forEach { record ->
            storage.discard(record.sender, record.transferId)
            // The history pause is ended only after the record's files are discarded.
            history.pauseEnded(Direction.Received, record.sender, record.transferId)
        }
    }

    /** Forgetting a device drops what we received from them. */
    public suspend fun forgetDevice(id: DeviceId) {
        // Only the files are removed here; history entries for this device are kept.
        ledger.forget(id).forEach { storage.discard(it.sender, it.transferId) }
    }

    /** Wraps the admission policy so an accepted offer lands in history. */
    private inner class RecordingAdmission(
        private val inner: Admission,
    ) : Admission {
        override suspend fun decide(
            peer: Peer,
            peerHello: Hello,
            offer: ControlMessage.Offer,
        ): Decision {
            // Taken before the inner decision, because accepting may adopt the stored parts and
            // leave nothing to compare against afterwards.
            val heldForAdoption = heldByInterrupted(peer.deviceId)
            val decision = inner.decide(peer, peerHello, offer)
            if (decision !is Decision.Accept) return decision
            // The platform is noted only for accepted offers, so a decline leaves the trust store
            // unchanged.
            trust.notePlatform(peer.deviceId, peerHello.platform)
            dropAdopted(peer.deviceId, heldForAdoption)
            return Decision.Accept(
                Recorded(decision.transfer, peer.deviceId, DisplayText.deviceName(peerHello.name, peerHello.platform), offer),
            )
        }

        /**
         * The unfinished history entries received from this sender for its in-progress records,
         * each with the parts already stored.
         */
        private suspend fun heldByInterrupted(sender: DeviceId): Map<HistoryEntry, Map<Int, Long>> {
            val current = ledger.inProgressFrom(sender).mapTo(mutableSetOf()) { it.transferId }
            // No in-progress records from this sender means no history entry can be adopted, so
            // storage is never queried.
            if (current.isEmpty()) return emptyMap()
            return history.entries.value
                .filter {
                    it.direction == Direction.Received &&
                        it.device == sender &&
                        it.outcome.isUnfinished() &&
                        it.transferId in current
                }.associateWith { storage.partials(sender, it.transferId) }
        }

        /**
         * Drops an unfinished history entry if every one of its items was held before
         * and none is held any more.
         */
        private suspend fun dropAdopted(
            sender: DeviceId,
            heldBefore: Map<HistoryEntry, Map<Int, Long>>,
        ) {
            heldBefore.forEach { (entry, before) ->
                val gone = before.size == entry.items.size && storage.partials(sender, entry.transferId).isEmpty()
                if (gone) history.dropUnfinished(Direction.Received, sender, entry.transferId)
            }
        }

        override suspend fun withdrawn(
            peer: Peer,
            offer: ControlMessage.Offer,
            outcome: InboundOutcome,
        ) {
            // The inner policy is told first; history is touched only afterwards and only when an
            // earlier unfinished entry exists.
            inner.withdrawn(peer, offer, outcome)
            // Closes an unfinished history entry for this offer.
            val sender = peer.deviceId
            val record =
                history.entries.value.firstOrNull {
                    it.direction == Direction.Received &&
                        it.device == sender &&
                        it.transferId == offer.transferId
                } ?: return
            // An entry that has already finished is left as it is.
            if (!record.outcome.isUnfinished()) return
            // Any outcome other than Failed closes the entry as Cancelled.
            val ended = if (outcome is InboundOutcome.Failed) HistoryOutcome.Failed else HistoryOutcome.Cancelled
            history.record(Direction.Received, sender, record.deviceName, offer, ended)
        }
    }

    /** Wraps the live transfer so the way it ends is recorded. */
    private inner class Recorded(
        private val transfer: InboundTransfer,
        private val sender: DeviceId,
        private val fallbackName: String,
        private val offer: ControlMessage.Offer,
    ) : InboundTransfer {
        override suspend fun end(outcome: InboundOutcome) {
            // The wrapped transfer ends first, so history records an outcome only after that call
            // returns without throwing.
            transfer.end(outcome)
            val ended =
                when (outcome) {
                    InboundOutcome.Completed -> HistoryOutcome.Completed
                    is InboundOutcome.Cancelled -> HistoryOutcome.Cancelled
                    is InboundOutcome.Failed -> HistoryOutcome.Failed
                    // A lost connection counts as Paused only when the ledger still has this
                    // transfer paused here; otherwise it is Interrupted.
                    InboundOutcome.ConnectionLost -> if (isPaused()) HistoryOutcome.Paused else HistoryOutcome.Interrupted
                    // These outcomes add nothing to history.
                    InboundOutcome.Withdrawn, InboundOutcome.NotATransfer, is InboundOutcome.Declined -> return
                }
            // The name is looked up again when the transfer ends, so a rename during the transfer
            // shows in history; the hello name is used only for devices that are not in the trust
            // store.
            val current = trust.find(sender)?.name ?: fallbackName
            history.record(Direction.Received, sender, current, offer, ended)
        }

        /** Whether the ledger has this transfer paused here. */
        private fun isPaused(): Boolean = ledger.records.value.any { it.sender == sender && it.transferId == offer.transferId && it.isPaused }

        override suspend fun held(): List<HeldItem> = transfer.held()

        override suspend fun begin(
            index: Int,
            offset: Long,
        ) = transfer.begin(index, offset)

        override suspend fun append(bytes: ByteArray) = transfer.append(bytes)

        override suspend fun store(index: Int) = transfer.store(index)

        override suspend fun pausedBySender(paused: Boolean) = transfer.pausedBySender(paused)

        override val pausedHere = transfer.pausedHere
    }
}
