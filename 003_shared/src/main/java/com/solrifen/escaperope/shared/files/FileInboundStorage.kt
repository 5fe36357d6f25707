package com.solrifen.escaperope.shared.files

import com.solrifen.escaperope.core.crypto.CryptoProvider
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.HeldItem
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.message.NotificationPayload
import com.solrifen.escaperope.core.protocol.message.Parsed
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.core.protocol.text.FileNames
import com.solrifen.escaperope.core.session.InboundOutcome
import com.solrifen.escaperope.core.session.InboundStorage
import com.solrifen.escaperope.core.session.InboundTransfer
import com.solrifen.escaperope.core.session.InvalidContentException
import com.solrifen.escaperope.core.session.StorageException
import com.solrifen.escaperope.shared.transfer.Delivery
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import kotlin.io.path.name
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Stores received items in a folder of partial files and hands each finished
 * file to a [FilePlacement].
 *
 * A file is held under a scratch name ({@code <sender>-<transferId>-<index>.part})
 * until every byte has arrived, and only then placed. So a crash or a dropped
 * connection leaves no half-written file in the destination, only a scratch
 * file that a later transfer can resume from.
 *
 * What is held is asked of the file system rather than remembered.
 *
 * @param partials the folder scratch files live in.
 * @param placement how a finished file is put where the user can find it.
 * @param crypto how the bytes already held are hashed on resume.
 * @param delivery where received text and notifications go.
 * @param io the dispatcher the file I/O runs on.
 */
class FileInboundStorage(
    private val partials: Path,
    private val placement: FilePlacement,
    private val crypto: CryptoProvider,
    private val delivery: Delivery,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : InboundStorage {

    /**
     * Places received files directly in [destination] and keeps the partial
     * files in [PARTIALS_FOLDER] under it.
     *
     * @param destination the folder received items are placed in.
     * @param crypto hashes what is already held, for a resume.
     * @param delivery receives text and notifications.
     * @param io the dispatcher used for the file I/O.
     */
    constructor(
        destination: Path,
        crypto: CryptoProvider,
        delivery: Delivery,
        io: CoroutineDispatcher = Dispatchers.IO,
    ) : this(destination.resolve(PARTIALS_FOLDER), FolderPlacement(destination), crypto, delivery, io)

    override suspend fun open(sender: DeviceId, offer: ControlMessage.Offer, resume: Boolean): InboundTransfer {
        // A transfer that is not resumed starts from nothing.
        if (!resume) discard(sender, offer.transferId)
        // Created after any discard, so a fresh transfer always has a folder to write into.
        onDisk { createPartials() }
        return Transfer(sender, offer)
    }

    /**
     * Removes the parts of one offer.
     *
     * By {@code sender-transferId-} rather than by sender, so discarding one of
     * several concurrent transfers never deletes another.
     */
    override suspend fun discard(sender: DeviceId, transferId: TransferId) {
        // The trailing dash in the prefix keeps transfer "1" from matching the files of transfer
        // "12".
        onDisk { deleteWhere { it.startsWith(prefix(sender, transferId)) } }
    }

    /**
     * Whether the partials folder has room for every file in this offer.
     */
    override suspend fun hasRoomFor(sender: DeviceId, offer: ControlMessage.Offer): Boolean = onDisk {
        createPartials()
        val files = offer.items.filter { it.kind == ItemKind.File }

        // A placement that copies holds the largest file twice while it copies.
        val whileCopying = if (placement.copies) files.maxOfOrNull { it.size } ?: 0L
                           else 0L

        // Measured on the partials folder, which may not share a volume with the destination.
        partials.toFile().usableSpace >= files.sumOf { it.size } + whileCopying
    }

    /**
     * Removes the files of every transfer that is not in [inProgress].
     */
    override suspend fun deleteOrphans(inProgress: Set<Pair<DeviceId, TransferId>>) {
        val kept = inProgress.map { (sender, id) -> prefix(sender, id) }

        // With an empty set, every file in the folder matches and is removed.
        onDisk { deleteWhere { name -> kept.none(name::startsWith) } }
    }

    /**
     * Measures what is held for [transferId], according to the file system
     * rather than anything remembered.
     */
    override suspend fun partials(sender: DeviceId, transferId: TransferId): Map<Int, Long> = onDisk {
        // A missing folder means nothing is held, rather than an error.
        if (!Files.isDirectory(partials)) return@onDisk emptyMap()
        val prefix = prefix(sender, transferId)

        // Read into a set first so that the check for an intent can look up any name in the
        // listing.
        val names = Files.newDirectoryStream(partials).use { files ->
            files.map { it.fileName.toString() }.filter { it.startsWith(prefix) }.toSet()
        }

        names
            .filter { it.endsWith(PART) }
            .mapNotNull { name ->
                val index = name.substring(prefix.length, name.length - PART.length).toIntOrNull() ?: return@mapNotNull null

                // A part with an intent is being placed, so it is not a partial.
                if (names.contains(prefix + index + PLACING)) return@mapNotNull null

                val held = Files.size(partials.resolve(name))
                // An empty part is left out, so resuming it starts at offset 0.
                if (held > 0) index to held else null
            }
            .toMap()
    }

    /**
     * Moves a partial between offers without reading it.
     */
    override suspend fun movePartial(sender: DeviceId, from: TransferId, fromIndex: Int, to: TransferId, toIndex: Int) {
        onDisk {
            val source = partials.resolve(prefix(sender, from) + fromIndex + PART)
            // A missing source is ignored, so a repeated move does nothing.
            if (!Files.exists(source)) return@onDisk

            // Atomic, so the part is found under exactly one name; this throws if the file system
            // cannot move it that way, and may replace an existing target.
            Files.move(source, partials.resolve(prefix(sender, to) + toIndex + PART), StandardCopyOption.ATOMIC_MOVE)
        }
    }

    private fun deleteWhere(matches: (String) -> Boolean) {
        if (!Files.isDirectory(partials)) return

        // Collected before anything is deleted, so the directory is not changed while it is
        // listed.
        val doomed = Files.newDirectoryStream(partials).use { files ->
            files.filter { matches(it.fileName.toString()) }
        }
        // Removed in name order, once the listing is closed.
        doomed
            .sortedBy { it.name }
            .forEach { Files.deleteIfExists(it) }
    }

    private fun createPartials() {
        Files.createDirectories(partials)
        // Only non-POSIX file systems get a hidden attribute; on POSIX the folder's leading dot
        // already hides it.
        if (partials.fileSystem.supportedFileAttributeViews().contains("posix")) return

        // Hiding the folder is best effort.
        try {
            // The failure is swallowed because a visible folder still works.
            Files.setAttribute(partials, "dos:hidden", true)
        } catch (e: UnsupportedOperationException) {
        } catch (e: IOException) {
        }
    }

    /** Every file of one transfer starts with this. */
    private fun prefix(sender: DeviceId, transferId: TransferId) = "${sender.hex}-${transferId.hex}-"

    /**
     * Runs [action] on [io]; a file system failure surfaces as the [StorageException] callers handle.
     */
    private suspend fun <T> onDisk(action: () -> T): T = withContext(io) {
        try {
            action()
        } catch (e: IOException) {
            throw StorageException("storage failed: ${e.message}", e)
        }
    }

    /**
     * One inbound transfer. Each file is written to its part and handed to the
     * placement once stored; text and notifications are buffered in memory
     * and delivered when stored.
     */
    private inner class Transfer(
        private val sender: DeviceId,
        private val offer: ControlMessage.Offer,
    ) : InboundTransfer {

        private val writing = Mutex()
        /**
         * -1 means no item has been begun yet.
         */
        private var current: Int = -1
        private var open: FileChannel? = null

        /** Items buffered rather than streamed, because they are not files. */
        private val inMemory = HashMap<Int, ByteArrayOutputStream>()

        override suspend fun held(): List<HeldItem> = onDisk {
            offer.items.indices.mapNotNull { index ->
                val item = offer.items[index]
                // A marker alone counts as done, without any part or intent being checked.
                val kept = Files.exists(marker(index))

                when {
                    // Stored already, or placed before a crash stopped the bookkeeping.
                    kept || placedBeforeACrash(index) -> HeldItem.Done(index)

                    item.kind != ItemKind.File -> null

                    !Files.exists(part(index)) -> null

                    else -> {
                        val size = Files.size(part(index))
                        // Not a partial when it is empty or longer than the item.
                        if (size !in 1..item.size) null
                        else HeldItem.Partial(index, size, hashOf(part(index)))
                    }
                }
            }
        }

        /**
         * Whether a placement finished before a crash stopped the bookkeeping
         * after it, so that it can be finished instead of redone.
         */
        private fun placedBeforeACrash(index: Int): Boolean {
            if (!Files.exists(intent(index))) return false

            val taken = part(index)
            // The intent holds where the placement was putting the file.
            return if (placement.isPlaced(taken, received(index), Files.readAllBytes(intent(index)).decodeToString())) {
                finishStoring(index); true
            } else {
                Files.delete(intent(index)); false
            }
        }

        /** What the placement is told about the file at [index]. */
        private fun received(index: Int): ReceivedFile {
            val claimed = offer.items[index]
            // The offered name is passed through FileNames.displayName before the placement sees
            // it; a null name becomes an empty string first.
            return ReceivedFile(sender, offer.transferId, index, FileNames.displayName(claimed.name.orEmpty()), claimed.modifiedAt)
        }

        /**
         * Marks [index] as stored and removes its part, and then its intent.
         */
        @Throws(IOException::class)
        private fun finishStoring(index: Int) {
            // Marker first, so a crash between these steps leaves the item done rather than
            // offered again; the later deletes are then harmless if repeated.
            if (!Files.exists(marker(index))) Files.createFile(marker(index))
            Files.deleteIfExists(part(index))
            Files.deleteIfExists(intent(index))
        }

        /** Records where the placement is putting the file at [index]. */
        private fun writeIntent(index: Int, location: String) {
            FileChannel.open(intent(index), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { channel ->
                val bytes = ByteBuffer.wrap(location.encodeToByteArray())
                while (bytes.hasRemaining()) channel.write(bytes)
                // Forced to the device so the intent outlives a crash that happens during the
                // placement it describes.
                channel.force(true)
            }
        }

        private fun hashOf(file: Path): String {
            val digest = crypto.sha256()
            val chunk = ByteArray(HASH_BUFFER)

            Files.newInputStream(file).use { input ->
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    digest.update(chunk, 0, read)
                }
            }

            // Lowercase hex is what HeldItem.Partial carries for the sender to compare.
            return digest.digest().toHexString()
        }

        private fun part(index: Int) = partials.resolve(prefix(sender, offer.transferId) + "$index$PART")

        /**
         * Present once an item has been stored and must no longer be offered.
         */
        private fun marker(index: Int) = partials.resolve(prefix(sender, offer.transferId) + "$index$DONE")

        /**
         * Written before a file is handed to the placement, holding where it is
         * going, so that a later start can tell whether the placement finished.
         */
        private fun intent(index: Int) = partials.resolve(prefix(sender, offer.transferId) + "$index$PLACING")

        override suspend fun begin(index: Int, offset: Long) {
            writing.withLock {
                onDisk {
                    // Any earlier part is flushed and closed first, so only one file channel is
                    // open per transfer.
                    closeCurrent()
                    current = index

                    if (offer.items[index].kind != ItemKind.File) {
                        // Not a file, so buffered until stored.
                        inMemory[index] = ByteArrayOutputStream()
                        return@onDisk
                    }

                    val channel = FileChannel.open(part(index), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
                    open = channel
                    // Offset 0 means a fresh start, so any bytes left from an earlier attempt are
                    // dropped before the size check.
                    if (offset == 0L) channel.truncate(0)

                    // A resume must continue exactly where the held bytes end.
                    if (channel.size() != offset) {
                        throw StorageException("offset $offset does not match the ${channel.size()} bytes held")
                    }
                    // CREATE and WRITE without APPEND start at position 0, so the position is set
                    // to the offset explicitly.
                    channel.position(offset)
                }
            }
        }

        override suspend fun append(bytes: ByteArray) = writing.withLock {
            onDisk {
                val file = open
                if (file == null) {
                    // Not a file: buffered until stored.
                    val buffered = inMemory[current] ?: error("append before begin")
                    buffered.write(bytes)
                    return@onDisk
                }
                val buffer = ByteBuffer.wrap(bytes)
                // A single write may take only part of the buffer, so it loops until everything is
                // written.
                while (buffer.hasRemaining()) file.write(buffer)
            }
        }

        override suspend fun store(index: Int) {
            when (offer.items[index].kind) {
                ItemKind.File -> {
                    // Closed under the lock, so no append is still writing to it.
                    writing.withLock { if (current == index) onDisk { closeCurrent() } }

                    onDisk {
                        // The placement expects a part, even for an item that never got one.
                        if (!Files.exists(part(index))) Files.createFile(part(index))

                        // The intent is written through the callback before the file is moved, so
                        // a crash during placement leaves a record that held() can check on the
                        // next start.
                        placement.place(part(index), received(index)) { location -> writeIntent(index, location) }
                        // Runs only after place returns, so a failed placement keeps the part for
                        // another attempt.
                        finishStoring(index)
                    }
                }

                ItemKind.Text -> {
                    val bytes = payload(index)

                    delivery.text(sender, bytes.decodeToString())
                }

                ItemKind.Notification -> {
                    val bytes = payload(index)

                    // Anything that does not parse as a valid notification is rejected rather than
                    // delivered.
                    val parsed = NotificationPayload.parse(bytes) as? Parsed.Valid
                        ?: throw InvalidContentException("not a notification")
                    delivery.notification(sender, parsed.value.cleaned())
                }
            }
        }

        private suspend fun payload(index: Int): ByteArray {
            // Removed under the lock, so each buffered item is delivered at most once; a second
            // store for the same index fails.
            val stream = writing.withLock { inMemory.remove(index) } ?: error("store before begin")
            return stream.toByteArray()
        }

        override suspend fun end(outcome: InboundOutcome) {
            // Closed under the same lock as append, so no write is in flight on the channel.
            writing.withLock { onDisk { closeCurrent() } }

            // Kept when the connection was lost, so a later transfer can resume from them.
            if (outcome != InboundOutcome.ConnectionLost) {
                onDisk { deleteWhere { it.startsWith(prefix(sender, offer.transferId)) } }
            }
        }

        /** Flushes and closes the open part, if there is one. */
        private fun closeCurrent() {
            val file = open ?: return
            // Cleared before closing, so a failure in force or close never leaves a closed channel
            // as open.
            open = null
            file.use { it.force(true) }
        }
    }

    companion object {

        /** The folder under the destination that partial files are kept in. */
        const val PARTIALS_FOLDER = ".escaperope-partial"

        private const val PART = ".part"

        private const val DONE = ".done"

        /** Written before a file is handed to the placement; see [Transfer.intent]. */
        private const val PLACING = ".placing"

        /** How many bytes of a partial are read at a time when hashing it. */
        private const val HASH_BUFFER = 64 * 1024
    }
}
