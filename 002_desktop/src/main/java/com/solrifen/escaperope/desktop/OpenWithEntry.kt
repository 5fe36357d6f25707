package com.solrifen.escaperope.desktop

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Writes a desktop entry so that EscapeRope shows up in "open with" lists, then refreshes
 * the desktop database.
 */
class OpenWithEntry(
    private val file: Path,
    private val entry: String,
    private val commands: Commands,
) : ShellEntry {

    override fun install() {
        // A missing or non-regular file counts as different, so the entry gets written.
        val current = if (Files.isRegularFile(file)) Files.readString(file) else null
        // Rewrites and refreshes only when the content changed, so repeated installs stay quiet.
        if (current != entry) {
            Files.createDirectories(file.parent)
            Files.writeString(file, entry)
            try {
                // The database is refreshed for the whole folder the entry was written into.
                commands.run(listOf("update-desktop-database", file.parent.toString()))
            } catch (_: IOException) {
                // The entry is written either way; a failed database refresh is ignored.
            }
        }
    }
}
