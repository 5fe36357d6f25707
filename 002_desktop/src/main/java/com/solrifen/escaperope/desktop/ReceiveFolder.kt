package com.solrifen.escaperope.desktop

import java.io.IOException
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Where this desktop receives files — remembered in one small file, so the choice survives a
 * restart.
 *
 * The file is replaced atomically on every write, so readers of [file] see either the old path
 * or the new one, never a half-written one.
 */
class ReceiveFolder(private val file: Path, private val default: Path) {
    /**
     * Volatile because choose may run on another thread than current(); the flow below carries the
     * same value for observers.
     */
    @Volatile
    private var chosen: Path = read()

    /**
     * Starts from the stored path even when it is not a directory, so the display can differ from
     * current().
     */
    private val path = MutableStateFlow(chosen.toString())

    /** The chosen folder as a display string. */
    val shown: StateFlow<String> = path.asStateFlow()

    /** Where received files land: the chosen folder if it is a directory, the default otherwise. */
    fun current(): Path = if (Files.isDirectory(chosen)) chosen else default

    /** Records [folder] as the receive location, atomically. */
    fun choose(folder: Path) {
        Files.createDirectories(file.parent)
        // The temp file sits beside the target so the move stays on one file system, which
        // ATOMIC_MOVE needs.
        val tmp = file.resolveSibling("${file.fileName}.writing")
        Files.writeString(tmp, folder.toAbsolutePath().toString())
        Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        // Memory is updated only after the move succeeds; if a write throws, the old choice stays
        // both on disk and in memory.
        chosen = folder.toAbsolutePath()
        path.value = chosen.toString()
    }

    private fun read(): Path {
        val stored = try {
            // Blank or whitespace-only content counts as no choice, same as a missing file.
            Files.readString(file).trim().takeIf(String::isNotEmpty)?.let(Path::of)
        } catch (e: IOException) {
            // No pick yet, or the file isn't readable: receive with the default.
            null
        } catch (e: InvalidPathException) {
            // The stored text is not a valid path: receive with the default.
            null
        }
        return stored ?: default
    }
}
