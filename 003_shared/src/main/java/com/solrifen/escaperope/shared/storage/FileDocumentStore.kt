package com.solrifen.escaperope.shared.storage

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

/**
 * Keeps each document as a file in [directory]. A write goes to a sibling file, is forced to the
 * disk and is then renamed over the document, so a crash leaves the old document or the new one.
 */
class FileDocumentStore(
    private val directory: Path,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : DocumentStore {

    override suspend fun read(name: String): ByteArray? =
        withContext(io) {
            try {
                // Only a missing file gives null; any other I/O failure is thrown to the caller.
                Files.readAllBytes(directory.resolve(name))
            } catch (_: NoSuchFileException) {
                null
            }
        }

    override suspend fun write(name: String, bytes: ByteArray) {
        withContext(io) {
            // The directory is made on the first write.
            Files.createDirectories(directory)
            // A unique sibling, so two writers never share a partial file.
            val temporary = Files.createTempFile(directory, "$name.", ".writing")
            try {
                FileChannel.open(temporary, StandardOpenOption.WRITE).use { channel ->
                    val buffer = ByteBuffer.wrap(bytes)
                    // A channel write can take only part of the buffer, so it loops until all
                    // bytes are written.
                    while (buffer.hasRemaining()) channel.write(buffer)
                    // Forced before the rename, so the name never points at content not yet on the
                    // disk.
                    channel.force(true)
                }
                // The atomic rename lets readers see the old bytes or the new ones, never a mix.
                Files.move(
                    temporary,
                    directory.resolve(name),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } finally {
                // A no-op after a successful move; after a failure it removes the partial file.
                Files.deleteIfExists(temporary)
            }
        }
    }
}
