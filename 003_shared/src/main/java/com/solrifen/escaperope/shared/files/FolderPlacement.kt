package com.solrifen.escaperope.shared.files

import com.solrifen.escaperope.core.protocol.text.FileNames
import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime

/**
 * Places accepted files as real names inside a folder; a clash gets the first
 * free numbered copy.
 */
class FolderPlacement(
    private val folder: () -> Path,
    private val onPlaced: (ReceivedFile, Path) -> Unit = { _, _ -> },
    private val mark: (Path) -> Unit = {}
) : FilePlacement {

    constructor(
        folder: Path,
        onPlaced: (ReceivedFile, Path) -> Unit = { _, _ -> },
        mark: (Path) -> Unit = {}
    ) : this({ folder }, onPlaced, mark)

    override fun place(part: Path, file: ReceivedFile, intent: (String) -> Unit) {
        val target = folder()
        Files.createDirectories(target)
        // Marked before any candidate name is announced.
        mark(part)
        // Set on the staged file before linking, so every name it ends up under carries the
        // sender's time.
        file.modifiedAt?.let { Files.setLastModifiedTime(part, FileTime.fromMillis(it)) }
        for (attempt in 0..MAX_NUMBERED) {
            val candidate = target.resolve(
                if (attempt == 0) file.name else FileNames.numbered(file.name, attempt)
            )
            // Announced before the link is attempted, so a restart can check this candidate with
            // isPlaced.
            intent(candidate.toString())
            val placed = try {
                // A hard link fails on a taken name instead of overwriting it; the staged file
                // stays in place.
                Files.createLink(candidate, part)
                true
            } catch (_: FileAlreadyExistsException) {
                false
            } catch (_: UnsupportedOperationException) {
                // No hard links here; fall back to a rename.
                movedTo(candidate, part)
            } catch (_: IOException) {
                // Linking failed; fall back to a rename.
                movedTo(candidate, part)
            }
            if (placed) {
                onPlaced(file, candidate)
                return
            }
        }
        // Reached only after names 0 through 999 all clashed.
        throw IOException("every name up to \"${FileNames.numbered(file.name, MAX_NUMBERED)}\" is taken")
    }

    override fun isPlaced(part: Path, file: ReceivedFile, intent: String): Boolean =
        part.fileSystem.getPath(intent).let {
            // Bytes a rename fallback left at the staged name go back to the part first, so a
            // name that another file already took is not mistaken for this one.
            val staging = it.resolveSibling("$STAGED_PREFIX${part.fileName}")
            if (!Files.exists(part) && Files.exists(staging)) Files.move(staging, part)
            // With the staged file gone, the target's existence alone shows the placement
            // completed; otherwise both must be the same file.
            Files.exists(it) && (!Files.exists(part) || Files.isSameFile(part, it))
        }

    /**
     * Moves [part] to [candidate] by way of a staged name beside it; false when
     * [candidate] is already taken, leaving the bytes at the staged name.
     */
    private fun movedTo(candidate: Path, part: Path): Boolean {
        // Staged beside its destination.
        val staging = candidate.resolveSibling("$STAGED_PREFIX${part.fileName}")
        // Skipped on a retry with a later candidate, when an earlier attempt already moved the
        // bytes to the staging name.
        if (Files.exists(part)) {
            Files.move(part, staging, StandardCopyOption.REPLACE_EXISTING)
        }
        return try {
            // No REPLACE_EXISTING: a taken name fails instead of being overwritten.
            Files.move(staging, candidate)
            true
        } catch (_: FileAlreadyExistsException) {
            false
        }
    }

    private companion object {
        const val MAX_NUMBERED = 999

        const val STAGED_PREFIX = ".escaperope-placing-"
    }
}
