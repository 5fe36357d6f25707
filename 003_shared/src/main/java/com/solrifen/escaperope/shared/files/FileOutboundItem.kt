/*
 * Wraps a regular file so a session can offer it, stream it from any byte offset and later check
 * that it still matches what was offered. The companion's `of` reads the size and modification
 * time once and builds both the offer entry and the item from those values, so `isUnchanged`
 * compares against exactly what the peer was told. Blocking file calls are run on the given
 * dispatcher, and I/O failures are reported as SourceException.
 */
package com.solrifen.escaperope.shared.files

import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.message.OfferItem
import com.solrifen.escaperope.core.session.ItemStream
import com.solrifen.escaperope.core.session.OutboundItem
import com.solrifen.escaperope.core.session.SourceException
import com.solrifen.escaperope.shared.transfer.OutgoingContent
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * An on-disk file as an [OutboundItem]: reads it for the wire and checks it is
 * still the file that was offered.
 */
class FileOutboundItem private constructor(
    private val path: Path,
    private val size: Long,
    private val modifiedAt: Long,
    private val io: CoroutineDispatcher
) : OutboundItem {

    override suspend fun isUnchanged(): Boolean = withContext(io) {
        try {
            // True only when the path is still a regular file whose size and millisecond
            // modification time both equal the recorded values; a file that vanishes or can't be
            // read during the check yields false instead of throwing.
            Files.isRegularFile(path) &&
                Files.size(path) == size &&
                Files.getLastModifiedTime(path).toMillis() == modifiedAt
        } catch (_: IOException) {
            false
        }
    }

    override suspend fun open(offset: Long): ItemStream = withContext(io) {
        val channel = try {
            // Setting the position before the first read lets a stream start mid-file; an offset
            // past the end makes the first read return -1.
            FileChannel.open(path, StandardOpenOption.READ).also { it.position(offset) }
        } catch (e: IOException) {
            throw SourceException("cannot open $path", e)
        }
        object : ItemStream {
            override suspend fun read(buffer: ByteArray, offset: Int, length: Int) =
                withContext(io) {
                    try {
                        // Returns the count FileChannel reports, which may be less than length, or
                        // -1 at end of file.
                        channel.read(ByteBuffer.wrap(buffer, offset, length))
                    } catch (e: IOException) {
                        throw SourceException("cannot read $path", e)
                    }
                }

            override fun close() {
                try {
                    channel.close()
                } catch (_: IOException) {
                    // Close failures are ignored.
                }
            }
        }
    }

    companion object {
        /**
         * Reads the file's attributes on [io], together with the offer entry
         * they add up to.
         */
        suspend fun of(
            path: Path,
            io: CoroutineDispatcher = Dispatchers.IO
        ): OutgoingContent = withContext(io) {
            try {
                // A directory or unreadable path is rejected before any attributes are read.
                if (!Files.isRegularFile(path) || !Files.isReadable(path)) {
                    throw SourceException("not a readable file: $path")
                }
                val size = Files.size(path)
                val modifiedAt = Files.getLastModifiedTime(path).toMillis()
                OutgoingContent(
                    OfferItem(
                        kind = ItemKind.File,
                        size = size,
                        name = path.fileName.toString(),
                        modifiedAt = modifiedAt
                    ),
                    FileOutboundItem(path, size, modifiedAt, io)
                )
            } catch (e: IOException) {
                throw SourceException("cannot read $path", e)
            }
        }
    }
}
