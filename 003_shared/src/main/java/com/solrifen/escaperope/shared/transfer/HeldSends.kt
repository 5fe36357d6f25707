package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.RetrySchedule
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.message.Parsed
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.core.protocol.message.encode
import com.solrifen.escaperope.core.protocol.message.parse
import com.solrifen.escaperope.shared.storage.DocumentStore
import com.solrifen.escaperope.shared.storage.DocumentWrites
import com.solrifen.escaperope.shared.storage.JsonDocument
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Disk-backed holding area for sends, keyed by transfer id. Entries past the pause limit
 * are shed on [load]; [takeOver] lets a re-offer adopt an entry that was already held
 * before the last [load].
 */
class HeldSends(
    documents: DocumentStore,
    private val nowMillis: () -> Long,
    writes: DocumentWrites = DocumentWrites(),
) {
    /**
     * The two lists partition the entries that parsed from disk; waiting ones stay held, expired
     * ones are already gone from disk.
     */
    class Loaded(
        val waiting: List<Held>,
        val expired: List<Held>,
    )

    /** One held send: its receiver, the receiver's device name, the offer and when it was held. */
    data class Held(
        val receiver: DeviceId,
        val deviceName: String,
        val offer: ControlMessage.Offer,
        val since: Long,
    )

    private val document = JsonDocument(
        documents,
        fileName = "held-sends.json",
        serializer = ListSerializer(Stored.serializer()),
        initial = emptyList(),
        writes = writes,
    )
    private val lock = Mutex()
    /**
     * Insertion-ordered, so saves keep the order entries were first held, and an overwrite by note
     * keeps its place.
     */
    private val held = LinkedHashMap<TransferId, Held>()

    /**
     * Ids of [held] entries present at the last [load]; only these may be adopted by
     * [takeOver]. Entries recorded through [note] afterwards are left alone.
     */
    private val fromBefore = HashSet<TransferId>()

    /** Load the area from disk, shedding anything past the pause limit in the same write. */
    suspend fun load(): Loaded = lock.withLock {
        val all = document.load().mapNotNull { it.fromStored() }
        val (expired, alive) = all.partition { it.isExpired() }
        held.clear()
        alive.forEach { held[it.offer.transferId] = it }
        fromBefore.clear()
        fromBefore += held.keys
        /**
         * Expired entries are only removed from disk by this save; with none expired, the file is
         * left untouched.
         */
        if (expired.isNotEmpty()) save()
        Loaded(waiting = alive, expired = expired)
    }

    /** Record — or with null, drop — [transferId]'s held entry, writing only on change. */
    internal suspend fun note(
        transferId: TransferId,
        held: Held?,
    ): Unit = lock.withLock {
        val changed = if (held == null) {
            this.held.remove(transferId) != null
        } else {
            // Held is a data class, so an equal entry returned by put counts as no change and
            // skips the write.
            this.held.put(transferId, held) != held
        }
        if (changed) save()
    }

    /**
     * Adopt an entry held from before the last [load] for a re-offer: the first unexpired
     * one for the same receiver with the same files is removed from the area and returned.
     * Acts only when every item of the offer is a file with a modification time.
     */
    internal suspend fun takeOver(
        receiver: DeviceId,
        offer: ControlMessage.Offer,
    ): Held? = lock.withLock {
        // Without a modification time for every file, two offers cannot be matched as the same
        // files, so nothing is adopted.
        if (!offer.items.all { it.kind == ItemKind.File && it.modifiedAt != null }) return@withLock null
        val earlier = fromBefore
            .mapNotNull { held[it] }
            .firstOrNull { it.receiver == receiver && !it.isExpired() && it.offer.sameFilesAs(offer) }
            ?: return@withLock null
        // Dropping the id from fromBefore means the same entry can be adopted at most once per
        // load, even if it is later noted again.
        fromBefore -= earlier.offer.transferId
        held.remove(earlier.offer.transferId)
        save()
        earlier
    }

    /** Wall-clock milliseconds on the clock the pause limit is timed against. */
    internal fun now(): Long = nowMillis()

    /**
     * Expiry is inclusive: an entry held exactly pauseLimit milliseconds ago counts as expired.
     */
    private fun Held.isExpired(): Boolean =
        nowMillis() - since >= RetrySchedule.Timing.standard.pauseLimit.inWholeMilliseconds

    private suspend fun save() {
        document.save(held.values.map { it.toStored() })
    }

    private fun Stored.fromStored(): Held? {
        // An unparseable receiver drops the entry; the next save rewrites the file without it.
        val id = DeviceId.parse(receiver) ?: return null
        // The offer is stored as the encoded message text, so entries that no longer parse as a
        // valid Offer are skipped rather than failing the whole load.
        val message = (ControlMessage.parse(offer.encodeToByteArray()) as? Parsed.Valid)?.value as? ControlMessage.Offer
            ?: return null
        return Held(id, deviceName, message, since)
    }

    private fun Held.toStored() = Stored(
        receiver = receiver.hex,
        deviceName = deviceName,
        offer = offer.encode().decodeToString(),
        since = since,
    )

    @Serializable
    private class Stored(
        val receiver: String,
        val deviceName: String,
        val offer: String,
        val since: Long,
    )
}

/**
 * Whether two offers describe the same files, item by item: same kind, name, size and
 * modification time, in the same order.
 */
internal fun ControlMessage.Offer.sameFilesAs(other: ControlMessage.Offer): Boolean =
    items.size == other.items.size && items.indices.all { index ->
        val mine = items[index]
        // The sizes were checked equal first, so indexing the other list cannot go out of range.
        val theirs = other.items[index]
        // Only these four fields are compared; any other field of an item does not affect the
        // result.
        mine.kind == theirs.kind &&
            mine.name == theirs.name &&
            mine.size == theirs.size &&
            mine.modifiedAt == theirs.modifiedAt
    }
