package com.solrifen.escaperope.desktop

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** A login entry kept as a file holding the given entry text. */
class AutostartFile(private val file: Path, private val entry: String) : LoginEntry {
    override fun exists(): Boolean = Files.isRegularFile(file)

    @Throws(IOException::class)
    override fun write() {
        // The parent folder may not exist yet on a first write.
        Files.createDirectories(file.parent)
        // Overwrites any earlier entry text.
        Files.writeString(file, entry)
    }

    @Throws(IOException::class)
    override fun delete() {
        // Deleting an entry that is already gone is not an error.
        Files.deleteIfExists(file)
    }
}
