package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.ErrorCode
import com.solrifen.escaperope.core.protocol.message.TransferId
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** True when both offers list the same items, in the same order, by kind, name, size and modification time. */
fun ControlMessage.Offer.sameItemsAs(other: ControlMessage.Offer): Boolean =
    items.size == other.items.size && items.indices.all { index ->
        val mine = items[index]
        // Indices line up because the sizes were checked first; an empty pair of lists counts as
        // the same.
        val theirs = other.items[index]
        mine.kind == theirs.kind &&
            mine.name == theirs.name &&
            mine.size == theirs.size &&
            mine.modifiedAt == theirs.modifiedAt
    }

/**
 * Source of truth for inbound offers and how much each one is holding, persisted through
 * [InboundRecordStore]. Every operation runs under one lock.
 */
internal class InboundLedger(
    private val store: InboundRecordStore,
    private val nowMillis: () -> Long,
) {
    private val lock = Mutex()
    private val known = MutableStateFlow<List<InboundRecord>>(emptyList())
    private var loaded = false
    val records: StateFlow<List<InboundRecord>> = known.asStateFlow()

    suspend fun lookup(sender: DeviceId, offer: ControlMessage.Offer): Lookup = locked {
        // Expired records count as absent here, so a stale offer is treated as new rather than
        // resumed.
        val prior = store.find(sender, offer.transferId)
            ?.takeUnless(::isExpired)
        when {
            prior == null -> Lookup.New
            prior.state == InboundRecord.State.Cancelled -> Lookup.Cancelled
            // Cancellation is checked before item comparison, so a cancelled transfer stays
            // refused even if the items differ.
            !prior.offer.sameItemsAs(offer) -> Lookup.Mismatch(prior)
            prior.state is InboundRecord.State.InProgress -> Lookup.Resume(prior)
            prior.state is InboundRecord.State.Completed -> Lookup.AlreadyCompleted(prior)
            // The smart cast on prior.state is what makes code readable here; the else branch only
            // covers states not listed.
            prior.state is InboundRecord.State.Failed -> Lookup.Failed(prior.state.code)
            else -> Lookup.New
        }
    }

    /** Persists acceptance, then re-checks capacity; returns in-progress records dropped to make room. */
    suspend fun accepted(sender: DeviceId, offer: ControlMessage.Offer): List<InboundRecord> = locked {
        save(sender, offer, InboundRecord.State.InProgress)
        // Capacity is checked after the save, so the new record counts toward the limit and can
        // itself be dropped if it is the oldest in-progress entry.
        enforceCapacity()
    }

    /** Refreshes activity and held bytes of a record that is still in progress. */
    suspend fun stillReceiving(
        sender: DeviceId,
        offer: ControlMessage.Offer,
        heldBytes: Long,
    ) = locked {
        val prior = store.find(sender, offer.transferId) ?: return@locked
        if (prior.state is InboundRecord.State.InProgress) {
            put(prior.copy(lastActivity = nowMillis(), heldBytes = heldBytes))
        }
    }

    /**
     * Exposes the same clock the ledger uses, so callers' timestamps match expiry checks.
     */
    internal fun now(): Long = nowMillis()

    /**
     * Our own pause, tracked apart from the sender's. Never opens a record that does not exist:
     * `false` means there was no live in-progress record to pause or resume.
     */
    suspend fun pauseHere(sender: DeviceId, transferId: TransferId, paused: Boolean): Boolean = locked {
        val prior = store.find(sender, transferId)
        // Expired in-progress records are refused too, so a pause cannot revive a record that
        // expire would delete.
        if (prior == null || prior.state != InboundRecord.State.InProgress || isExpired(prior)) {
            return@locked false
        }
        // Writing only on a change keeps pausedSince from being reset by repeated pause requests.
        if (prior.pausedHere != paused) put(prior.holding(nowMillis(), paused))
        true
    }

    suspend fun pausedBySender(sender: DeviceId, transferId: TransferId, paused: Boolean) = locked {
        val prior = store.find(sender, transferId) ?: return@locked
        // Unlike pauseHere, expiry is not checked, so a sender pause can still be noted on a
        // record past its deadline.
        if (prior.state == InboundRecord.State.InProgress && prior.pausedBySender != paused) {
            put(prior.holding(nowMillis(), bySender = paused))
        }
    }

    /** Observes whether this side has paused the given in-progress transfer. */
    fun pausedHere(sender: DeviceId, transferId: TransferId): Flow<Boolean> = flow {
        // Forces the first load from the store before the list is observed.
        locked { }
        // Emissions follow the in-memory list, not the store, so only changes made through this
        // ledger are seen.
        emitAll(
            known
                .map { records ->
                    records.any {
                        it.sender == sender &&
                            it.transferId == transferId &&
                            it.state is InboundRecord.State.InProgress &&
                            it.pausedHere
                    }
                }
                .distinctUntilChanged(),
        )
    }

    /**
     * Records how an accepted transfer ended: completed, failed or cancelled. A lost connection puts the
     * record back in progress with the bytes held, keeping the pause flags of an earlier in-progress record.
     */
    suspend fun ended(
        sender: DeviceId,
        offer: ControlMessage.Offer,
        outcome: InboundOutcome,
        heldBytes: Long = 0L,
    ) = locked {
        // NotATransfer, Withdrawn and Declined leave the ledger untouched, so no record is written for
        // them.
        when (outcome) {
            InboundOutcome.Completed -> save(sender, offer, InboundRecord.State.Completed)
            InboundOutcome.ConnectionLost -> {
                // Only an in-progress record's pause flags carry over.
                val existing = store.find(sender, offer.transferId)
                    ?.takeIf { it.state == InboundRecord.State.InProgress }
                // The record is always rewritten in progress with the current time and held bytes,
                // even when none existed before.
                put(
                    InboundRecord(
                        sender, offer, InboundRecord.State.InProgress, nowMillis(),
                        heldBytes = heldBytes,
                        pausedHere = existing?.pausedHere ?: false,
                        pausedBySender = existing?.pausedBySender ?: false,
                        pausedSince = existing?.pausedSince,
                    )
                )
            }
            is InboundOutcome.Failed -> save(sender, offer, InboundRecord.State.Failed(outcome.code))
            // A cancel by the peer drops the record.
            is InboundOutcome.Cancelled ->
                if (outcome.byPeer) delete(sender, offer.transferId) else save(sender, offer, InboundRecord.State.Cancelled)
            // These outcomes never reach the store; adding a case here changes what gets recorded.
            InboundOutcome.NotATransfer, InboundOutcome.Withdrawn, is InboundOutcome.Declined -> Unit
        }
    }

    /** Atomic with the state it freezes: `null` means nothing cancellable was here. */
    suspend fun cancelWaiting(sender: DeviceId, transferId: TransferId): InboundRecord? = locked {
        val prior = store.find(sender, transferId)
        // Held bytes are zeroed in the stored copy, but the record before the change is returned
        // so the caller can see what was held.
        if (prior != null && prior.state == InboundRecord.State.InProgress && !isExpired(prior)) {
            val moved = prior.copy(
                state = InboundRecord.State.Cancelled,
                lastActivity = nowMillis(),
                heldBytes = 0,
            )
            put(moved)
            prior
        } else {
            null
        }
    }

    /** Subtracts bytes handed over, never going below zero. */
    suspend fun gaveAway(sender: DeviceId, transferId: TransferId, bytes: Long) = locked {
        val prior = store.find(sender, transferId) ?: return@locked
        // Runs whatever the state, so bytes can be released from finished records too.
        put(prior.copy(heldBytes = (prior.heldBytes - bytes).coerceAtLeast(0L)))
    }

    /**
     * Fails an in-progress record whose stored offer no longer matches with [ErrorCode.InvalidMessage]
     * and drops its held byte count. Returns false, changing nothing, when the record was already
     * replaced or is not in progress.
     */
    suspend fun mismatched(record: InboundRecord): Boolean = locked {
        // Data class equality compares every field, so any update since the caller read the record
        // makes this a no-op.
        if (store.find(record.sender, record.transferId) != record) return@locked false
        // Completed, failed or cancelled records are left as they are, so a late mismatch cannot
        // overwrite their outcome.
        if (record.state !is InboundRecord.State.InProgress) return@locked false
        put(
            record.copy(
                state = InboundRecord.State.Failed(ErrorCode.InvalidMessage),
                lastActivity = nowMillis(),
                heldBytes = 0,
            )
        )
        true
    }

    /** Deletes expired records; returns those that were still in progress. */
    suspend fun expire(): List<InboundRecord> = locked {
        // Read from the store, not the cached list, so the store decides what exists.
        val expired = store.all().filter(::isExpired)
        expired.forEach { delete(it.sender, it.transferId) }
        // Only in-progress records are returned, since those are the ones still holding a transfer
        // open.
        expired.filter { it.state is InboundRecord.State.InProgress }
    }

    suspend fun inProgressFrom(sender: DeviceId): List<InboundRecord> = locked {
        store.all().filter {
            it.sender == sender &&
                it.state is InboundRecord.State.InProgress &&
                !isExpired(it)
        }
    }

    suspend fun inProgress(): Set<Pair<DeviceId, TransferId>> = locked {
        store.all()
            .filter { it.state is InboundRecord.State.InProgress && !isExpired(it) }
            .map { it.sender to it.transferId }
            .toSet()
    }

    /** Deletes every record from the sender; returns those that were still in progress. */
    suspend fun forget(sender: DeviceId): List<InboundRecord> = locked {
        val stored = store.all().filter { it.sender == sender }
        stored.forEach { delete(it.sender, it.transferId) }
        // Finished records are deleted as well, but only in-progress ones need follow-up by the
        // caller.
        stored.filter { it.state is InboundRecord.State.InProgress }
    }

    /**
     * The first call under the lock loads the store into the observable list; every later change
     * goes through put or delete, so the list and the store stay in step.
     */
    private suspend fun <T> locked(block: suspend () -> T): T = lock.withLock {
        if (!loaded) {
            known.value = store.all()
            loaded = true
        }
        block()
    }

    private suspend fun save(
        sender: DeviceId,
        offer: ControlMessage.Offer,
        state: InboundRecord.State,
        heldBytes: Long = 0L,
    ) {
        put(InboundRecord(sender, offer, state, nowMillis(), heldBytes))
    }

    private suspend fun put(record: InboundRecord) {
        store.save(record)
        known.value =
            known.value.filterNot { it.sender == record.sender && it.transferId == record.transferId } + record
    }

    private suspend fun delete(sender: DeviceId, transferId: TransferId) {
        store.remove(sender, transferId)
        known.value = known.value.filterNot { it.sender == sender && it.transferId == transferId }
    }

    private fun isExpired(record: InboundRecord): Boolean {
        val active = record.lastActivity + LIFETIME.inWholeMilliseconds
        val paused = record.pausedSince
            ?.takeIf { record.isPaused && record.state == InboundRecord.State.InProgress }
            ?.plus(PAUSED_LIFETIME.inWholeMilliseconds)
            ?: active
        // Paused records live until the later of the two deadlines, so a long pause never shortens
        // the plain inactivity window. Example: lastActivity 0 and pausedSince 60 minutes give
        // deadlines of 75 and 60+1515=1575 minutes, so expiry comes at 1575.
        return nowMillis() >= maxOf(active, paused)
    }

    private suspend fun enforceCapacity(): List<InboundRecord> {
        val records = store.all()
        // With 201 records one is dropped; at 200 or fewer nothing is.
        if (records.size <= MAX_RECORDS) return emptyList()
        // Oldest first, finished records before in-progress ones.
        val selected = records
            .sortedBy { it.lastActivity }
            .sortedBy { it.state is InboundRecord.State.InProgress }
            .take(records.size - MAX_RECORDS)
        selected.forEach { delete(it.sender, it.transferId) }
        return selected.filter { it.state is InboundRecord.State.InProgress }
    }

    /** Outcomes of [lookup] for the caller to act on. */
    sealed interface Lookup {
        data object New : Lookup

        data class Resume(val record: InboundRecord) : Lookup

        data class AlreadyCompleted(val record: InboundRecord) : Lookup

        data object Cancelled : Lookup

        data class Failed(val code: ErrorCode) : Lookup

        data class Mismatch(val record: InboundRecord) : Lookup
    }

    companion object {
        /**
         * Records kept across all senders before enforceCapacity trims the oldest.
         */
        const val MAX_RECORDS = 200

        // Inactivity after which a record expires.
        val LIFETIME = 75.minutes
        /** Lifetime of a record paused while in progress, counted from when the pause began. */
        val PAUSED_LIFETIME = (24 * 60).minutes + LIFETIME
    }
}
