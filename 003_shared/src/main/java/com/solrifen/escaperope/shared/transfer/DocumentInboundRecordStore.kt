/*
 * Keeps inbound transfer records in a JSON list of flat entries and caches them in memory after
 * the first read. Each public call takes the mutex and fills the cache from the document through
 * fromStored when it is empty. It then reads or edits the map, and for changes writes the whole
 * list back through toStored. Entries that fail to decode are dropped on load, so the next write
 * leaves them out of the file.
 */
package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.ErrorCode
import com.solrifen.escaperope.core.protocol.message.Parsed
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.core.protocol.message.encode
import com.solrifen.escaperope.core.protocol.message.parse
import com.solrifen.escaperope.core.session.InboundRecord
import com.solrifen.escaperope.core.session.InboundRecordStore
import com.solrifen.escaperope.shared.storage.DocumentStore
import com.solrifen.escaperope.shared.storage.DocumentWrites
import com.solrifen.escaperope.shared.storage.JsonDocument
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Durable [InboundRecordStore] over the [DocumentStore] document layer.
 * Every mutation writes through, so the records survive process death.
 */
class DocumentInboundRecordStore(
    documents: DocumentStore,
    writes: DocumentWrites = DocumentWrites(),
) : InboundRecordStore {

    // Keyed by (sender, transferId), so two senders never collide on the same transfer id.
    private val document = JsonDocument(documents, FILE, ListSerializer(Stored.serializer()), emptyList(), writes)
    private val lock = Mutex()
    /**
     * Null until the first loaded() call; after that this map is the source of truth and the file
     * is not reread by this instance.
     */
    private var records: LinkedHashMap<Pair<DeviceId, TransferId>, InboundRecord>? = null

    override suspend fun find(sender: DeviceId, transferId: TransferId): InboundRecord? =
        lock.withLock { loaded()[sender to transferId] }

    /**
     * Saving over an existing key keeps that key's original position in the LinkedHashMap, so the
     * on-disk order and the order from all() do not change.
     */
    override suspend fun save(record: InboundRecord) = lock.withLock {
        val stored = loaded()
        stored[record.sender to record.transferId] = record
        write(stored)
    }

    override suspend fun remove(sender: DeviceId, transferId: TransferId) = lock.withLock {
        val stored = loaded()
        // Nothing is written when the key was absent, so removing an unknown transfer causes no
        // disk write.
        if (stored.remove(sender to transferId) != null) write(stored)
    }

    override suspend fun all(): List<InboundRecord> = lock.withLock { loaded().values.toList() }

    /**
     * Callers hold lock, so only one load fills the cache; if the file holds two entries with the
     * same sender and transfer id, associateByTo keeps the later one.
     */
    private suspend fun loaded(): LinkedHashMap<Pair<DeviceId, TransferId>, InboundRecord> =
        records ?: document.load().mapNotNull(::fromStored)
            .associateByTo(LinkedHashMap()) { it.sender to it.transferId }
            .also { records = it }

    private suspend fun write(all: Map<Pair<DeviceId, TransferId>, InboundRecord>) {
        document.save(all.values.map(::toStored))
    }

    // The offer is persisted in its wire encoding.
    private fun fromStored(stored: Stored): InboundRecord? {
        val sender = DeviceId.parse(stored.sender) ?: return null
        // The stored string is turned back into bytes and parsed; a result that is not Valid, or
        // is a message other than an Offer, discards the whole record.
        val offer = (ControlMessage.parse(stored.offer.encodeToByteArray()) as? Parsed.Valid)?.value
            as? ControlMessage.Offer
            ?: return null
        // Any state string other than the four constants reaches else and drops the record.
        val state = when (stored.state) {
            IN_PROGRESS -> InboundRecord.State.InProgress
            COMPLETED -> InboundRecord.State.Completed
            CANCELLED -> InboundRecord.State.Cancelled
            // A missing or unrecognised errorCode name falls back to ErrorCode.Internal instead of
            // dropping the record.
            FAILED -> InboundRecord.State.Failed(
                ErrorCode.entries.firstOrNull { it.name == stored.errorCode } ?: ErrorCode.Internal,
            )
            else -> return null
        }
        return InboundRecord(
            sender, offer, state, stored.lastActivity, stored.heldBytes, stored.pausedHere,
            stored.pausedBySender, stored.pausedSince,
        )
    }

    /**
     * errorCode is filled only for Failed and stays null for the other three states.
     */
    private fun toStored(record: InboundRecord) = Stored(
        sender = record.sender.hex,
        offer = record.offer.encode().decodeToString(),
        state = when (record.state) {
            InboundRecord.State.InProgress -> IN_PROGRESS
            InboundRecord.State.Completed -> COMPLETED
            InboundRecord.State.Cancelled -> CANCELLED
            is InboundRecord.State.Failed -> FAILED
        },
        errorCode = (record.state as? InboundRecord.State.Failed)?.code?.name,
        lastActivity = record.lastActivity,
        heldBytes = record.heldBytes,
        pausedHere = record.pausedHere,
        pausedBySender = record.pausedBySender,
        pausedSince = record.pausedSince,
    )

    /**
     * The defaults let entries that lack errorCode, heldBytes or the pause fields still decode.
     */
    @Serializable
    private class Stored(
        val sender: String,
        val offer: String,
        val state: String,
        val errorCode: String? = null,
        val lastActivity: Long,
        val heldBytes: Long = 0L,
        val pausedHere: Boolean = false,
        val pausedBySender: Boolean = false,
        val pausedSince: Long? = null,
    )

    private companion object {
        const val FILE = "inbound-transfers.json"
        // These strings are the persisted spellings; fromStored and toStored both depend on them,
        // so renaming one would make existing entries fail to load.
        const val IN_PROGRESS = "inProgress"
        const val COMPLETED = "completed"
        const val CANCELLED = "cancelled"
        const val FAILED = "failed"
    }
}
