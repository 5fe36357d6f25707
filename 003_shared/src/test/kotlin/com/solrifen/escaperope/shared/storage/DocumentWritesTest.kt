/*
 * Checks how DocumentWrites tracks documents that could not be saved or read, across
 * SettingsRepository and TransferHistory. Each failure goes to the callback given to
 * DocumentWrites, and the document's name goes into unsaved or unreadable. A later successful save
 * clears the unsaved mark.
 */
package com.solrifen.escaperope.shared.storage

import com.solrifen.escaperope.core.session.StorageException
import com.solrifen.escaperope.shared.history.TransferHistory
import com.solrifen.escaperope.shared.settings.SettingsRepository
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class DocumentWritesTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `an unsaved or unreadable document is reported`() = runTest {
        val reported = mutableListOf<Throwable>()
        // Collects every failure passed to the callback, so the count can be checked.
        val writes = DocumentWrites { reported += it }
        val folder = dir.resolve("documents")
        val settings = SettingsRepository(FileDocumentStore(folder), writes).apply { load() }
        // A file where the documents folder belongs: no document can be written.
        Files.writeString(folder, "")
        // The failed update throws StorageException and marks settings.json unsaved; the in-memory
        // settings keep receiving true.
        assertFailsWith<StorageException> { settings.update { it.copy(receiving = false) } }
        assertEquals(setOf("settings.json"), writes.unsaved.value)
        assertTrue(settings.settings.value.receiving)

        val readable = Files.createDirectory(dir.resolve("readable"))
        // Truncated JSON cannot be parsed.
        Files.writeString(readable.resolve("history.json"), "[{\"sent\":")
        val history = TransferHistory(FileDocumentStore(readable), { 0L }, writes).apply { load() }
        // The unreadable history loads as an empty list, and history.json is reported as
        // unreadable.
        assertEquals(emptyList(), history.entries.value)
        assertEquals(setOf("history.json"), writes.unreadable.value)
        // One report for the failed save and one for the unreadable history.
        assertEquals(2, reported.size)

        // With the blocking file removed, the same update now succeeds, and settings.json leaves
        // the unsaved set.
        Files.delete(folder)
        settings.update { it.copy(receiving = false) }
        assertEquals(emptySet(), writes.unsaved.value)
    }
}
