/*
 * Exercises TransferHistory over a FileDocumentStore: recording, replacing by transfer id,
 * removal, clearing and the MAX_ENTRIES cap. Most checks build a new history over the same store
 * and call load, so they prove what was written, not what sits in memory. The second constructor
 * argument is a constant lambda in every instance.
 */
package com.solrifen.escaperope.shared.history

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.message.OfferItem
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.shared.history.TransferHistory.Companion.MAX_ENTRIES
import com.solrifen.escaperope.shared.storage.FileDocumentStore
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class TransferHistoryTest {
    @TempDir
    lateinit var dir: Path
    private val device = DeviceId.parse("0123456789abcdef0123456789abcdef")!!

    /**
     * Formats n as 32 zero-padded hex digits so it parses as a transfer id; id(1) is 31 zeros
     * followed by 1.
     */
    private fun id(n: Int) = TransferId.parse("%032x".format(n))!!

    /**
     * Every offer carries one 10-byte item named "a.txt"; only the kind varies.
     */
    private fun offer(n: Int, kind: ItemKind = ItemKind.File) =
        ControlMessage.Offer(id(n), listOf(OfferItem(kind, 10, "a.txt")))

    @Test
    fun `entries are recorded, removed, cleared and capped`() = runTest {
        val documents = FileDocumentStore(dir)
        val history = TransferHistory(documents, { 1L }).apply { load() }
        history.record(Direction.Sent, device, "Desk", offer(1), HistoryOutcome.Completed)
        history.record(Direction.Received, device, "Desk", offer(2), HistoryOutcome.Paused)
        // Recording a transfer again replaces its line; a notification alone records nothing.
        history.record(Direction.Received, device, "Desk", offer(2), HistoryOutcome.Completed)
        history.record(Direction.Sent, device, "Desk", offer(3, ItemKind.Notification), HistoryOutcome.Completed)

        val reloaded = TransferHistory(documents, { 1L }).apply { load() }.entries.value
        // Newest first: transfer 2 was recorded after transfer 1, so it leads, and its one line
        // holds the later Completed outcome instead of Paused.
        assertEquals(listOf(id(2) to HistoryOutcome.Completed, id(1) to HistoryOutcome.Completed),
            reloaded.map { it.transferId to it.outcome })
        // The stored item keeps false for a File item, plus its name and size.
        assertEquals(listOf(HistoryItem(false, "a.txt", 10)), reloaded[0].items)

        // The entry comes from the reloaded copy, not from this instance, so remove does not rely
        // on object identity.
        history.remove(reloaded[0])
        assertEquals(listOf(id(1)), history.entries.value.map { it.transferId })
        // The clear is checked through a fresh load, so it reached the stored document too.
        history.clear()
        assertEquals(emptyList(), TransferHistory(documents, { 1L }).apply { load() }.entries.value)

        val items = listOf(HistoryItem(false, "a.txt", 10))
        // Adopts MAX_ENTRIES + 1 entries, one more than the cap, with ids and times counting up
        // from 1.
        history.adopt((1..MAX_ENTRIES + 1).map {
            HistoryEntry(Direction.Sent, device, id(it), "Desk", items, HistoryOutcome.Completed, it.toLong())
        })
        // With the adopted list plus this record there are MAX_ENTRIES + 2 entries; two must fall
        // away.
        history.record(Direction.Sent, device, "Desk", offer(MAX_ENTRIES + 2), HistoryOutcome.Completed, 0)
        val capped = TransferHistory(documents, { 1L }).apply { load() }.entries.value
        assertEquals(MAX_ENTRIES, capped.size)
        // The new record comes first even though its final argument is 0, lower than any adopted
        // entry's time.
        assertEquals(id(MAX_ENTRIES + 2), capped.first().transferId)
        // ids 1 and 2 were dropped, so the list ends at id 3: MAX_ENTRIES + 2 minus 2 leaves
        // MAX_ENTRIES.
        assertEquals(id(3), capped.last().transferId)
    }
}
