package com.solrifen.escaperope.desktop

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** Autorun key, per user (without administrator rights). */
private const val RUN = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"

/**
 * A value under `HKCU\Software\Microsoft\Windows\CurrentVersion\Run`, so the app starts at login.
 *
 * The value is written and removed by importing a .reg file with `reg.exe`.
 */
class WindowsRunValue(
    /** The value's name under `Run`. */
    private val name: String,
    /** Launcher path. Run as `"<launcher>" --background`. */
    private val launcher: Path,
    /** Staging directory for the .reg file. */
    private val temporary: Path,
    /** Runs `reg.exe`. */
    private val commands: Commands,
) : LoginEntry {
    override fun exists(): Boolean =
        commands.run(listOf("reg", "query", RUN, "/v", name)) == 0

    override fun write() {
        // The quotes keep a launcher path with spaces as one program name.
        importRegistry(registryFile(RUN, name, "\"$launcher\" $BACKGROUND"))
    }

    override fun delete() {
        // Skipped when the value is absent, so reg.exe is never asked to delete a value that isn't
        // there.
        if (exists()) {
            importRegistry(registryFile(RUN, name, null))
        }
    }

    /** Import [content] as a .reg file, written as UTF-16LE with a byte-order mark. */
    private fun importRegistry(content: String) {
        Files.createDirectories(temporary)
        val file = Files.createTempFile(temporary, "escaperope", ".reg")
        try {
            // reg.exe reads a .reg file as UTF-16 only when it starts with the FF FE byte-order
            // mark.
            Files.write(file, byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + content.toByteArray(Charsets.UTF_16LE))
            if (commands.run(listOf("reg", "import", "$file")) != 0) throw IOException("reg import failed")
        } finally {
            // The temporary file is removed even when the import fails.
            Files.deleteIfExists(file)
        }
    }
}
