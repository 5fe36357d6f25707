/*
 * Checks that a file on disk becomes a File offer item, and that its source reads from a byte
 * offset and notices later edits. It also checks that text becomes a Text item sized in bytes. One
 * test drives FileOutboundItem.of and textContent end to end inside a temporary folder.
 */
package com.solrifen.escaperope.shared.files

import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.message.OfferItem
import com.solrifen.escaperope.core.session.SourceException
import com.solrifen.escaperope.shared.transfer.textContent
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class FileOutboundItemTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `files and text become outgoing content`() = runTest {
        val file = dir.resolve("a.txt").apply { writeText("0123456789") }
        // A fixed modification time lets the expected OfferItem name the exact time the item
        // should carry.
        Files.setLastModifiedTime(file, FileTime.fromMillis(1_700_000_000_000))
        val content = FileOutboundItem.of(file)
        assertEquals(OfferItem(ItemKind.File, 10, "a.txt", 1_700_000_000_000), content.item)
        val buffer = ByteArray(16)
        // Opening at offset 4 skips the first four bytes of "0123456789", so the single read
        // returns the six bytes that remain.
        val stream = content.source.open(4)
        val read = stream.read(buffer, 0, buffer.size)
        stream.close()
        assertEquals("456789", buffer.decodeToString(0, read))
        assertTrue(content.source.isUnchanged())
        // Rewriting the file changes its size and contents, so the same source must now report
        // itself changed.
        file.writeText("changed")
        assertFalse(content.source.isUnchanged())
        // A missing path fails when the item is built, with SourceException, not later when the
        // source is opened.
        assertFailsWith<SourceException> { FileOutboundItem.of(dir.resolve("missing")) }

        val text = textContent("héllo")!!
        // The size counts UTF-8 bytes: "héllo" has five characters, but é takes two bytes, giving
        // 6.
        assertEquals(OfferItem(ItemKind.Text, 6), text.item)
        // Empty text gives null instead of an empty item.
        assertNull(textContent(""))
    }
}
