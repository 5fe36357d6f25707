/*
 * Tests two kinds of transfer state kept in a FileDocumentStore. DocumentInboundRecordStore keeps
 * incoming transfer records by device and transfer id. HeldSends keeps sends that are waiting,
 * with the time they were held, and reports them as expired once the pause limit has passed. Each
 * test writes through one instance and checks through a new one, so only what was stored counts.
 */
package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.RetrySchedule
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.ErrorCode
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.message.OfferItem
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.core.session.InboundRecord
import com.solrifen.escaperope.shared.storage.FileDocumentStore
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class PersistenceTest {
    @TempDir
    lateinit var dir: Path
    private val device = DeviceId.parse("0123456789abcdef0123456789abcdef")!!
    /**
     * Two items with a shared modification time; 13 bytes in all.
     */
    private val offer = ControlMessage.Offer(
        TransferId.parse("00000000000000000000000000000001")!!,
        listOf(OfferItem(ItemKind.File, 10, "a.txt", 1_700_000_000_000), OfferItem(ItemKind.File, 3, "b.txt", 1_700_000_000_000)),
    )

    @Test
    fun `inbound records survive a reload`() = runTest {
        val documents = FileDocumentStore(dir)
        // An in-progress record paused on this side; every field, including pausedSince, must
        // survive the round trip.
        val paused = InboundRecord(device, offer, InboundRecord.State.InProgress, 10, 4, pausedHere = true, pausedSince = 7)
        // A second record under another transfer id, so both are stored side by side; it also
        // covers the Failed state with an error code and a null pausedSince.
        val failed = paused.copy(offer = offer.copy(transferId = TransferId.parse("0".repeat(31) + "2")!!),
            state = InboundRecord.State.Failed(ErrorCode.Storage), pausedHere = false, pausedSince = null)
        DocumentInboundRecordStore(documents).apply { save(paused); save(failed) }

        val reloaded = DocumentInboundRecordStore(documents)
        // Records come back in the order they were saved.
        assertEquals(listOf(paused, failed), reloaded.all())
        // A remove through one instance is stored, so a fresh store no longer finds the record.
        reloaded.remove(device, offer.transferId)
        assertNull(DocumentInboundRecordStore(documents).find(device, offer.transferId))
    }

    @Test
    fun `a held send survives a reload until the pause limit`() = runTest {
        val documents = FileDocumentStore(dir)
        val held = HeldSends.Held(device, "Desk", offer, since = 1_000)
        // The held send is noted under its transfer id while the clock reads 1,000.
        HeldSends(documents, { 1_000 }).apply { load() }.note(offer.transferId, held)

        // This clock reads 1,000 ms after since.
        val restarted = HeldSends(documents, { 2_000 })
        // At that point the entry is still waiting after load.
        assertEquals(listOf(held), restarted.load().waiting)
        // takeOver returns the held entry for the same device even when the new offer has a
        // different transfer id.
        assertEquals(held, restarted.takeOver(device, offer.copy(transferId = TransferId.parse("f".repeat(32))!!)))

        // Notes the send again, so the expiry check starts from a stored entry.
        HeldSends(documents, { 1_000 }).apply { load() }.note(offer.transferId, held)
        val limit = RetrySchedule.Timing.standard.pauseLimit.inWholeMilliseconds
        // With the clock exactly pauseLimit past since, load lists the entry as expired, not
        // waiting.
        assertEquals(listOf(held), HeldSends(documents, { 1_000 + limit }).load().expired)
        // Even with the clock back at 1,000, nothing waits, so the load that found the entry
        // expired also dropped it from storage.
        assertEquals(emptyList(), HeldSends(documents, { 1_000 }).load().waiting)
    }
}
