/*
 * Exercises FileInboundStorage on a temporary folder. Each item is opened for an offer, begun at
 * an offset, appended to, stored, and ended with an outcome. The tests cover a lost file resumed
 * from its held partial into a numbered name, and bytes a crash left staged mid-placement being
 * recovered. They also cover a partial moved to a new transfer id and placed with a mark through
 * FolderPlacement, free-space checks, a partials folder that cannot be created, and text copied to
 * a clipboard with a notice.
 */
package com.solrifen.escaperope.shared.files

import com.solrifen.escaperope.core.crypto.platformCryptoProvider
import com.solrifen.escaperope.core.crypto.sha256
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.HeldItem
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.message.NotificationPayload
import com.solrifen.escaperope.core.protocol.message.OfferItem
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.core.protocol.text.FileNames
import com.solrifen.escaperope.core.session.InboundOutcome
import com.solrifen.escaperope.core.session.StorageException
import com.solrifen.escaperope.shared.transfer.ClipboardDelivery
import com.solrifen.escaperope.shared.transfer.DeliveryNotices
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class FileInboundStorageTest {
    @TempDir
    lateinit var dir: Path
    private val crypto = platformCryptoProvider()
    private val sender = DeviceId.parse("0123456789abcdef0123456789abcdef")!!
    private val id = TransferId.parse("00000000000000000000000000000001")!!
    private val copied = mutableListOf<String>()
    private val noticed = mutableListOf<DeviceId>()
    /**
     * Records which senders got a text-copied notice; notifications are ignored.
     */
    private val notices = object : DeliveryNotices {
        override fun textCopied(sender: DeviceId) { noticed += sender }
        override fun notification(sender: DeviceId, notification: NotificationPayload) {}
    }

    @Test
    fun `a file resumed after an interruption lands beside an existing file under a numbered name`() = runTest {
        dir.resolve("a.txt").writeText("old")
        val storage = FileInboundStorage(dir, crypto, ClipboardDelivery(notices) { copied += it })
        val offer = ControlMessage.Offer(id, listOf(OfferItem(ItemKind.File, 10, "a.txt")))
        val bytes = "0123456789".encodeToByteArray()
        storage.open(sender, offer, resume = false).run {
            // Item 0 begins at offset 0, and four of its ten bytes arrive before ConnectionLost,
            // leaving a 4-byte partial.
            begin(0, 0)
            append(bytes.copyOf(4))
            end(InboundOutcome.ConnectionLost)
        }
        // partials maps item index to held byte count for this sender and transfer.
        assertEquals(mapOf(0 to 4L), storage.partials(sender, id))

        storage.open(sender, offer, resume = true).run {
            // held lists item 0 as partial at 4 bytes with the hex SHA-256 of exactly those four
            // bytes.
            assertEquals(listOf(HeldItem.Partial(0, 4, crypto.sha256(bytes.copyOf(4)).toHexString())), held())
            // A resume must continue exactly where the held bytes end.
            assertFailsWith<StorageException> { begin(0, 3) }
            // Offset 4 matches the held length, so begin succeeds and the remaining 6 bytes
            // complete the declared 10.
            begin(0, 4)
            append(bytes.copyOfRange(4, 10))
            store(0)
            end(InboundOutcome.Completed)
        }
        // a.txt already existed, so it keeps its old content and the new file takes numbered name
        // 1.
        assertEquals("old", dir.resolve("a.txt").readText())
        assertEquals("0123456789", dir.resolve(FileNames.numbered("a.txt", 1)).readText())
        // After completion the partials folder is empty.
        assertEquals(emptyList(), dir.resolve(FileInboundStorage.PARTIALS_FOLDER).listDirectoryEntries())
    }

    @Test
    fun `a restart after a rename fallback found its name taken resumes the staged bytes`() = runTest {
        dir.resolve("c.txt").writeText("other")
        val storage = FileInboundStorage(dir, crypto, ClipboardDelivery(notices) { copied += it })
        val offer = ControlMessage.Offer(id, listOf(OfferItem(ItemKind.File, 4, "c.txt")))
        storage.open(sender, offer, resume = false).run {
            begin(0, 0)
            append("abcd".encodeToByteArray())
            end(InboundOutcome.ConnectionLost)
        }
        // What a crash leaves once the fallback has staged the bytes and found c.txt taken.
        val part = dir.resolve(FileInboundStorage.PARTIALS_FOLDER).listDirectoryEntries("*.part").single()
        // The .placing sibling holds the path of the target the placement was aiming for.
        part.resolveSibling(part.fileName.toString().replace(".part", ".placing")).writeText(dir.resolve("c.txt").toString())
        // The part moves to a dot-named file in the destination folder.
        part.moveTo(dir.resolve(".escaperope-placing-${part.fileName}"))

        storage.open(sender, offer, resume = true).run {
            // The staged bytes still count as a 4-byte partial, though they have left the partials
            // folder.
            assertEquals(listOf(HeldItem.Partial(0, 4, crypto.sha256("abcd".encodeToByteArray()).toHexString())), held())
            begin(0, 4)
            // All 4 of 4 bytes are held, so begin at 4 needs no append before store.
            store(0)
            end(InboundOutcome.Completed)
        }
        assertEquals("other", dir.resolve("c.txt").readText())
        // c.txt keeps its other content, so the recovered bytes take numbered name 1.
        assertEquals("abcd", dir.resolve(FileNames.numbered("c.txt", 1)).readText())
    }

    @Test
    fun `a partial is adopted by a re-offer and placed marked, and an offer past the free space has no room`() = runTest {
        val marked = mutableListOf<Path>()
        val placement = FolderPlacement(dir, mark = { marked.add(it) })
        // Partials go in a subfolder, while placement writes into dir itself.
        val storage = FileInboundStorage(dir.resolve(FileInboundStorage.PARTIALS_FOLDER), placement, crypto, ClipboardDelivery(notices) { copied += it })
        val first = ControlMessage.Offer(id, listOf(OfferItem(ItemKind.File, 4, "b.txt")))
        storage.open(sender, first, resume = false).run {
            begin(0, 0)
            append("abcd".encodeToByteArray())
            end(InboundOutcome.ConnectionLost)
        }
        // Same items under a new transfer id ending in 2.
        val again = first.copy(transferId = TransferId.parse("0".repeat(31) + "2")!!)
        // Item 0 of the first id becomes item 0 of the new id, so the old key then reports
        // nothing.
        storage.movePartial(sender, id, 0, again.transferId, 0)
        assertEquals(emptyMap(), storage.partials(sender, id))
        assertEquals(mapOf(0 to 4L), storage.partials(sender, again.transferId))
        storage.open(sender, again, resume = true).run {
            begin(0, 4)
            store(0)
            end(InboundOutcome.Completed)
        }
        assertEquals("abcd", dir.resolve("b.txt").readText())
        // mark was called once, for the placed file.
        assertEquals(1, marked.size)

        assertTrue(storage.hasRoomFor(sender, first))
        // The 4-byte offer fits, while Long.MAX_VALUE / 2 bytes is far past the free space of the
        // test folder.
        assertFalse(storage.hasRoomFor(sender, ControlMessage.Offer(id, listOf(OfferItem(ItemKind.File, Long.MAX_VALUE / 2, "big")))))
        // A partials folder that cannot be made is a storage failure, as callers expect.
        val blocked = FileInboundStorage(dir.resolve("b.txt"), placement, crypto, ClipboardDelivery(notices) { copied += it })
        // The failure shows on open, not when the storage is constructed.
        assertFailsWith<StorageException> { blocked.open(sender, again, resume = true) }
    }

    @Test
    fun `received text goes to the clipboard with a notice`() = runTest {
        val storage = FileInboundStorage(dir, crypto, ClipboardDelivery(notices) { copied += it })
        // A text item of 5 bytes, with no file name.
        val offer = ControlMessage.Offer(id, listOf(OfferItem(ItemKind.Text, 5)))
        storage.open(sender, offer, resume = false).run {
            begin(0, 0)
            append("hello".encodeToByteArray())
            store(0)
            end(InboundOutcome.Completed)
        }
        // Text goes to the clipboard lambda instead of the folder, and the sender is noticed once.
        assertEquals(listOf("hello"), copied)
        assertEquals(listOf(sender), noticed)

        // Without a clipboard nothing is noticed.
        val noClipboard = ClipboardDelivery(notices) { throw IllegalStateException("headless") }
        // The clipboard's exception reaches the caller of text as a StorageException.
        assertFailsWith<StorageException> { noClipboard.text(sender, "lost") }
        // noticed is unchanged, so a failed copy brings no notice.
        assertEquals(listOf(sender), noticed)
    }
}
