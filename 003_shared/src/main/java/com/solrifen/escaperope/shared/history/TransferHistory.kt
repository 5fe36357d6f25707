/*
 * Keeps a newest-first list of transfer history, capped at MAX_ENTRIES, saved as JSON in
 * "history.json" and published through a StateFlow. Call load first to fill the flow from the
 * document. Every later mutation goes through change, which runs a list transform under one mutex,
 * saves the result and only then publishes it. Entries are converted to and from the private
 * Stored shapes at the save and load boundary, with hex strings for ids and the outcome's enum
 * name.
 */
package com.solrifen.escaperope.shared.history

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.core.protocol.text.FileNames
import com.solrifen.escaperope.shared.storage.DocumentStore
import com.solrifen.escaperope.shared.storage.DocumentWrites
import com.solrifen.escaperope.shared.storage.JsonDocument
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

class TransferHistory(
    documents: DocumentStore,
    private val nowMillis: () -> Long,
    writes: DocumentWrites = DocumentWrites(),
) {
    private val document =
        JsonDocument(documents, "history.json", ListSerializer(Stored.serializer()), emptyList(), writes)

    private val lock = Mutex()
    private val _entries = MutableStateFlow<List<HistoryEntry>>(emptyList())
    val entries: StateFlow<List<HistoryEntry>> = _entries.asStateFlow()

    /**
     * Replaces the in-memory list outright with the stored list. Records whose device or transfer
     * id fails to parse are dropped silently, and the rest are trimmed to the cap.
     */
    suspend fun load() = lock.withLock { _entries.value = document.load().mapNotNull(::fromStored).take(MAX_ENTRIES) }

    suspend fun record(
        direction: Direction,
        device: DeviceId,
        deviceName: String,
        offer: ControlMessage.Offer,
        outcome: HistoryOutcome,
        at: Long = nowMillis(),
    ) {
        // Notification items are left out of history, and names are shown via
        // FileNames.displayName. An offer carrying only notifications produces no items, so
        // nothing is recorded.
        val items = offer.items
            .filterNot { it.kind == ItemKind.Notification }
            .map { HistoryItem(it.kind == ItemKind.Text, it.name?.let(FileNames::displayName), it.size) }
        if (items.isEmpty()) return

        val entry = HistoryEntry(direction, device, offer.transferId, deviceName, items, outcome, at)
        // The new entry goes first, and any existing entry it isSameTransferAs is removed.
        // Recording the same transfer again therefore replaces its row and moves it to the top
        // instead of adding a duplicate.
        change { current -> (listOf(entry) + current.filterNot(entry::isSameTransferAs)).take(MAX_ENTRIES) }
    }

    internal suspend fun dropUnfinished(
        direction: Direction,
        device: DeviceId,
        transferId: TransferId,
    ) {
        // Only entries matching direction, device and transfer id whose outcome isUnfinished are
        // removed. Finished records of that transfer stay.
        change { current ->
            current.filterNot {
                it.direction == direction &&
                    it.device == device &&
                    it.transferId == transferId &&
                    it.outcome.isUnfinished()
            }
        }
    }

    internal suspend fun pauseEnded(
        direction: Direction,
        device: DeviceId,
        transferId: TransferId,
    ) {
        // Only a matching entry that is still Paused becomes Interrupted. If there is none, the
        // mapped list equals the current one and change writes nothing.
        change { current ->
            current.map {
                if (it.direction != direction || it.device != device || it.transferId != transferId) {
                    it
                } else if (it.outcome == HistoryOutcome.Paused) {
                    it.copy(outcome = HistoryOutcome.Interrupted)
                } else {
                    it
                }
            }
        }
    }

    suspend fun adopt(entries: List<HistoryEntry>) {
        if (entries.isEmpty()) return
        // Incoming entries win over local ones they match, then everything is re-sorted by at. For
        // example, local at=5 and at=3 merged with incoming at=4 give 5, 4, 3.
        change { current ->
            (current.filterNot { mine -> entries.any(mine::isSameTransferAs) } + entries)
                .sortedByDescending { it.at }
                .take(MAX_ENTRIES)
        }
    }

    suspend fun remove(entry: HistoryEntry) = change { current -> current.filterNot(entry::isSameTransferAs) }

    suspend fun clear() = change { emptyList() }

    private suspend fun change(transform: (List<HistoryEntry>) -> List<HistoryEntry>) =
        lock.withLock {
            val updated = transform(_entries.value)
            // An equal list skips both the file write and a new StateFlow emission.
            if (updated != _entries.value) {
                // The save runs before publishing, so if the save throws, the flow keeps the old
                // list.
                document.save(updated.map(::toStored))
                _entries.value = updated
            }
        }

    private fun fromStored(stored: Stored): HistoryEntry? {
        val direction = if (stored.sent) Direction.Sent else Direction.Received
        val device = DeviceId.parse(stored.device) ?: return null
        val transferId = TransferId.parse(stored.transferId) ?: return null
        val items = stored.items.map { HistoryItem(it.isText, it.name, it.size) }
        // An outcome name not among the current enum constants loads as Failed rather than
        // dropping the entry.
        val outcome = HistoryOutcome.entries.firstOrNull { it.name == stored.outcome } ?: HistoryOutcome.Failed
        return HistoryEntry(direction, device, transferId, stored.deviceName, items, outcome, stored.at)
    }

    private fun toStored(entry: HistoryEntry): Stored =
        Stored(
            sent = entry.direction == Direction.Sent,
            device = entry.device.hex,
            transferId = entry.transferId.hex,
            deviceName = entry.deviceName,
            items = entry.items.map { StoredItem(it.isText, it.name, it.size) },
            outcome = entry.outcome.name,
            at = entry.at,
        )

    /**
     * The defaults let stored items without isText or name still decode.
     */
    @Serializable
    private class StoredItem(
        val isText: Boolean = false,
        val name: String? = null,
        val size: Long,
    )

    @Serializable
    private class Stored(
        val sent: Boolean,
        val device: String,
        val transferId: String,
        val deviceName: String,
        val items: List<StoredItem>,
        val outcome: String,
        val at: Long,
    )

    companion object {
        // The cap is enforced by load, record and adopt. The other mutations never grow the list.
        const val MAX_ENTRIES = 500
    }
}
