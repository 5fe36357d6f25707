package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.Peer
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.DeclineReason
import com.solrifen.escaperope.core.protocol.message.ErrorCode
import com.solrifen.escaperope.core.protocol.message.HeldItem
import com.solrifen.escaperope.core.protocol.message.Hello
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.message.OfferItem
import com.solrifen.escaperope.core.protocol.message.TransferId
import kotlinx.coroutines.flow.Flow
import kotlin.time.Duration.Companion.minutes

/**
 * [Admission] that lets an interrupted transfer resume where it stopped, and
 * lets a new offer adopt partial files that earlier transfers from the same
 * sender left behind.
 */
public class ResumingAdmission internal constructor(
    private val ledger: InboundLedger,
    private val storage: InboundStorage,
    private val newOffers: NewOfferPolicy,
    private val mayResume: suspend (DeviceId) -> Boolean,
    private val idle: TransferLock,
) : Admission {

    override suspend fun decide(
        peer: Peer,
        peerHello: Hello,
        offer: ControlMessage.Offer,
    ): Decision {
        val sender = peer.deviceId
        return when (val known = ledger.lookup(sender, offer)) {
            InboundLedger.Lookup.New -> {
                // Ask the policy first, before any storage is opened for the offer.
                newOffers.decline(peer, peerHello, offer)?.let { return Decision.Decline(it) }
                val transfer = storage.open(sender, offer, resume = false)
                // Accepting a new offer drops the sender's other unfinished
                // transfers; their files are discarded only after partials
                // have had a chance to be adopted.
                val dropped = ledger.accepted(sender, offer)
                // Runs after ledger.accepted(), so the new transfer is known to the ledger before
                // it takes partials, and before the dropped transfers' files are discarded.
                if (mayResume(sender)) adoptPartials(sender, offer)
                // Discarding comes last; doing it before adoption would delete the very partials
                // that could have been adopted.
                dropped.forEach { storage.discard(it.sender, it.transferId) }
                Decision.Accept(Recorded(sender, offer, transfer, heldBefore = 0L))
            }

            is InboundLedger.Lookup.Resume -> {
                // A resumable transfer is refused outright when the sender may not resume, rather
                // than being restarted from zero.
                if (!mayResume(sender)) return Decision.Decline(DeclineReason.NotAllowed)
                val transfer = storage.open(sender, offer, resume = true)
                Decision.Accept(
                    Recorded(sender, offer, transfer, heldBefore = known.record.heldBytes),
                )
            }

            is InboundLedger.Lookup.AlreadyCompleted ->
                Decision.Accept(AlreadyStored(offer))

            InboundLedger.Lookup.Cancelled -> Decision.Decline(DeclineReason.Cancelled)

            is InboundLedger.Lookup.Failed -> Decision.Failed(known.code)

            // What arrived is not the offer this transfer answers to, so it is
            // not read as one.
            is InboundLedger.Lookup.Mismatch -> {
                // Files are discarded only when the ledger says this mismatch ended the record;
                // otherwise they are kept.
                if (ledger.mismatched(known.record)) {
                    storage.discard(sender, offer.transferId)
                }
                Decision.Failed(ErrorCode.InvalidMessage)
            }
        }
    }

    /**
     * Drops what was kept for a resumable offer the sender has withdrawn, and
     * records how it ended.
     */
    override suspend fun withdrawn(peer: Peer, offer: ControlMessage.Offer, outcome: InboundOutcome) {
        val sender = peer.deviceId
        val lookup = ledger.lookup(sender, offer)
        // Only a transfer that could still be resumed has files and a record to clear; any other
        // state is left as it is.
        if (lookup !is InboundLedger.Lookup.Resume) return
        storage.discard(sender, offer.transferId)
        ledger.ended(sender, offer, outcome)
    }

    /**
     * Settles which parked file, if any, each incoming item is to inherit.
     *
     * An item may inherit a partial file from an earlier unfinished transfer by
     * the same sender when the old item is the same file, no more was held than
     * the new item's size, and no other item has taken that partial already.
     */
    private suspend fun adoptPartials(
        sender: DeviceId,
        offer: ControlMessage.Offer,
    ) {
        // The offer's own transfer is left out, so an item cannot adopt its own partial.
        val earlier = ledger.inProgressFrom(sender).filter { it.transferId != offer.transferId }
        if (earlier.isEmpty()) return

        // Partials held by each earlier transfer, by item index.
        val held = earlier.associate { it.transferId to storage.partials(sender, it.transferId) }

        // Partials already moved, so none is adopted twice.
        val taken = hashSetOf<Pair<TransferId, Int>>()

        // Items are settled in offer order, so an earlier item gets first pick of a partial that
        // would suit several items.
        for ((index, item) in offer.items.withIndex()) {
            // Longest partial first, then the most recently active transfer.
            val candidates = earlier.flatMap { record ->
                record.offer.items.indices.mapNotNull { i ->
                    val key = record.transferId to i
                    /**
                     * Items with no partial on disk are skipped, as are transfers whose partials
                     * could not be listed.
                     */
                    val length = held[record.transferId]?.get(i) ?: return@mapNotNull null
                    /**
                     * A partial longer than the new item cannot be a prefix of it, so it is never
                     * adopted.
                     */
                    if (
                        key !in taken &&
                        length <= item.size &&
                        record.offer.items[i].isSameFileAs(item)
                    ) {
                        Adoptable(key, length, record.lastActivity)
                    } else {
                        null
                    }
                }
            }.sortedWith(compareByDescending(Adoptable::length).thenByDescending(Adoptable::lastActivity))

            // Only a partial whose transfer is idle is moved.
            for (candidate in candidates) {
                val (from, fromIndex) = candidate.key
                val moved = try {
                    // The move runs only if the earlier transfer is idle; a false result goes on
                    // to the next candidate.
                    idle.ifIdle(sender, from) {
                        storage.movePartial(sender, from, fromIndex, offer.transferId, index)
                    }
                } catch (_: StorageException) {
                    // A failed move leaves this item to be received afresh.
                    break
                }
                if (moved) {
                    // The earlier transfer's ledger record gives up the adopted bytes, so they are
                    // not counted as held in two places.
                    ledger.gaveAway(sender, from, candidate.length)
                    taken += candidate.key
                    // One partial per item is enough, so the search for this item stops here.
                    break
                }
            }
        }
    }

    private class Adoptable(
        val key: Pair<TransferId, Int>,
        val length: Long,
        val lastActivity: Long,
    )

    /** Counts what a transfer has received and notes it to the ledger. */
    private inner class Recorded(
        private val sender: DeviceId,
        private val offer: ControlMessage.Offer,
        private val transfer: InboundTransfer,
        private val heldBefore: Long,
    ) : InboundTransfer {

        /** Bytes held per item, known once [held] has been read. */
        private var heldByItem: LongArray? = null

        /**
         * Until held() has run, this reports the count the ledger had for a resumed transfer, or 0
         * for a new one; afterwards it is the sum over items, e.g. one item done at 400 and one
         * partial at 150 gives 550.
         */
        private val heldBytes: Long
            get() = heldByItem?.sum() ?: heldBefore

        override suspend fun held(): List<HeldItem> {
            val held = transfer.held()
            val bytes = LongArray(offer.items.size)
            for (item in held) {
                // Any item not reported stays at 0. A finished item counts as its full size from
                // the offer.
                bytes[item.index] = when (item) {
                    is HeldItem.Done -> offer.items[item.index].size
                    is HeldItem.Partial -> item.offset
                }
            }
            heldByItem = bytes
            return held
        }

        override suspend fun begin(index: Int, offset: Long) {
            transfer.begin(index, offset)
            // Starting at an offset resets that item's count to the offset, dropping any bytes the
            // stream had counted past it.
            heldByItem?.set(index, offset)
            current = index
        }

        /**
         * Stays -1 until begin() is called, so append() before begin() would index out of range
         * once heldByItem is set.
         */
        private var current = -1

        override suspend fun append(bytes: ByteArray) {
            transfer.append(bytes)
            // The running total for the current item grows by each chunk, so heldBytes stays in
            // step without asking storage.
            heldByItem?.let { it[current] += bytes.size }
            // Progress is noted to the ledger at most once per NOTE_INTERVAL.
            if (ledger.now() - lastNoted < NOTE_INTERVAL.inWholeMilliseconds) return
            lastNoted = ledger.now()
            ledger.stillReceiving(sender, offer, heldBytes)
        }

        /**
         * Starts at construction time, so the first progress note comes only after a full
         * NOTE_INTERVAL of receiving.
         */
        private var lastNoted = ledger.now()

        override suspend fun end(outcome: InboundOutcome) {
            transfer.end(outcome)
            ledger.ended(sender, offer, outcome, heldBytes)
        }

        override val pausedHere: Flow<Boolean>
            get() = ledger.pausedHere(sender, offer.transferId)

        override suspend fun pausedBySender(paused: Boolean) =
            ledger.pausedBySender(sender, offer.transferId, paused)

        @Throws(StorageException::class)
        override suspend fun store(index: Int) = transfer.store(index)
    }

    /**
     * Accepts an offer that was already received in full: every item is
     * reported as held, so nothing is sent again.
     */
    private class AlreadyStored(
        private val offer: ControlMessage.Offer,
    ) : InboundTransfer {
        override suspend fun held(): List<HeldItem> =
            offer.items.indices.map { HeldItem.Done(it) }

        override suspend fun begin(index: Int, offset: Long) =
            throw StorageException("transfer already completed")

        override suspend fun append(bytes: ByteArray) =
            throw StorageException("transfer already completed")

        @Throws(StorageException::class)
        override suspend fun store(index: Int) =
            throw StorageException("transfer already completed")

        override suspend fun end(outcome: InboundOutcome) {
            // Nothing was written, so there is nothing to finish.
        }
    }

    private companion object {
        /** How often a running transfer's progress is noted to the ledger. */
        val NOTE_INTERVAL = 5.minutes
    }
}

/**
 * True when both items refer to the same file: a file with the same name and size and an
 * identical, known last-modified time.
 */
internal fun OfferItem.isSameFileAs(other: OfferItem): Boolean =
    kind == ItemKind.File && other.kind == ItemKind.File &&
        name == other.name && size == other.size &&
        modifiedAt != null && modifiedAt == other.modifiedAt
