package com.solrifen.escaperope.shared.identity

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermissions

/**
 * Stores the identity secret in a file readable and writable by its owner only.
 *
 * The secret is written to a sibling file whose create call already carries the restrictive
 * permissions, is forced to the disk, and is then renamed into place: a crash or a full disk
 * leaves either the previous identity or the new one, never an empty or partial file.
 */
class FileSecretStore(
    private val file: Path,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : SecretStore {

    override suspend fun read(): ByteArray? =
        withContext(io) {
            try {
                // A file that vanishes between checks surfaces as NoSuchFileException and reads as
                // no secret, not as a failure.
                Files.readAllBytes(file)
            } catch (_: NoSuchFileException) {
                null
            } catch (error: IOException) {
                throw SecretStoreException("cannot read $file: ${error.message}", error)
            }
        }

    override suspend fun write(secret: ByteArray) {
        withContext(io) {
            try {
                Files.createDirectories(file.toAbsolutePath().parent)
                // The sibling sits in the same directory, so the rename below stays within one
                // file system.
                val temporary = file.resolveSibling("${file.fileName}.writing")

                // Restart the write rather than reuse a partial file left behind by a crash.
                Files.deleteIfExists(temporary)

                try {
                    // The permissions are applied atomically at creation, so the file is never
                    // visible with wider access, even briefly.
                    Files.createFile(
                        temporary,
                        PosixFilePermissions.asFileAttribute(
                            PosixFilePermissions.fromString("rw-------"),
                        ),
                    )
                } catch (_: UnsupportedOperationException) {
                    // A non-POSIX file system: create the file empty, then restrict it to its
                    // owner before any secret is written into it.
                    Files.createFile(temporary)
                    temporary.ownerOnly()
                }

                FileChannel.open(temporary, StandardOpenOption.WRITE).use { channel ->
                    val buffer = ByteBuffer.wrap(secret)
                    // A single write call may store only part of the buffer; looping until nothing
                    // remains keeps a short write from leaving a truncated secret.
                    while (buffer.hasRemaining()) {
                        channel.write(buffer)
                    }
                    // The secret must reach the disk before it replaces the previous copy.
                    channel.force(true)
                }

                // ATOMIC_MOVE makes readers see either the old file or the new one; where the file
                // system cannot rename atomically, the move throws and is reported as a write
                // failure.
                Files.move(
                    temporary,
                    file,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (error: IOException) {
                throw SecretStoreException("cannot write $file: ${error.message}", error)
            }
        }
    }

    private fun Path.ownerOnly() {
        // Only an ACL view can narrow access here; on a file system with neither POSIX nor ACL
        // views the file keeps its default permissions.
        val acl = Files.getFileAttributeView(this, AclFileAttributeView::class.java) ?: return
        // Replaces the whole list with one ALLOW entry for the owner, so every inherited or
        // default grant to other principals is dropped.
        acl.acl =
            listOf(
                AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(acl.owner)
                    .setPermissions(AclEntryPermission.entries.toSet())
                    .build(),
            )
    }
}
