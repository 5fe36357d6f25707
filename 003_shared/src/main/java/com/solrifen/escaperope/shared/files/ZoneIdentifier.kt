package com.solrifen.escaperope.shared.files

import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Path

const val ZONE_IDENTIFIER_STREAM: String = "Zone.Identifier"

// Written to the file's NTFS "Zone.Identifier" stream so Windows treats the file as coming from
// another computer (ZoneId=3).
private val ZONE_IDENTIFIER_CONTENT: ByteArray =
    "[ZoneTransfer]\r\nZoneId=3\r\n".encodeToByteArray()

fun markAsFromAnotherDevice(file: Path) {
    try {
        FileOutputStream("${file.toAbsolutePath()}:$ZONE_IDENTIFIER_STREAM").use { it.write(ZONE_IDENTIFIER_CONTENT) }
    } catch (_: IOException) {
        // The stream could not be written (e.g. not NTFS); the file itself stays as it is, just unmarked.
    }
}
