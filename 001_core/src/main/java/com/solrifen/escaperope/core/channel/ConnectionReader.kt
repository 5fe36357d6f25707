package com.solrifen.escaperope.core.channel

import kotlin.math.min

/**
 * A small buffered reader over a [RawConnection], for callers that want whole messages ([readFully]), not
 * whatever a transport happens to deliver.
 *
 * Reads go through one staging buffer, so allocation stays constant across many small reads. Staged bytes
 * are always served first; once the buffer is drained, a read at least as large as the buffer bypasses it
 * and goes straight into the caller's array.
 */
internal class ConnectionReader(
    private val connection: RawConnection,
    capacity: Int = DEFAULT_CAPACITY,
) {

    private val buffer = ByteArray(capacity)

    /** Unread bytes live in `buffer[start, end)`. */
    private var start = 0

    private var end = 0

    /**
     * Reads up to [length] bytes into [destination] starting at [offset]. Returns the count read, or `-1` at
     * end of stream.
     */
    suspend fun readSome(destination: ByteArray, offset: Int, length: Int): Int {
        if (start == end) {
            // Drained: pass large reads straight to the caller's array, rather than through the staging
            // buffer and back.
            if (length >= buffer.size) return connection.read(destination, offset, length)

            // Stage a full buffer's worth, however small the request, so later small reads are
            // served from memory.
            val read = connection.read(buffer, 0, buffer.size)
            // A negative count means end of stream; the staging range stays empty, so the next
            // call asks the connection again.
            if (read < 0) return -1
            start = 0
            end = read
        }

        // Never more than is staged: a read that spans the end of the staged bytes returns short,
        // and the caller loops.
        val count = min(end - start, length)
        buffer.copyInto(destination, offset, start, start + count)
        // Once start reaches end the buffer counts as drained and the next read refills it from
        // offset 0.
        start += count
        return count
    }

    /**
     * Fills the range with exactly [length] bytes. Returns `false` when the stream ended cleanly before
     * anything arrived; ending partway through the range fails like any other error — there is no valid
     * way to end the stream in the middle of a message.
     */
    suspend fun readFully(destination: ByteArray, offset: Int = 0, length: Int = destination.size - offset): Boolean {
        var filled = 0
        while (filled < length) {
            // Each pass asks only for what is still missing, so a short read never overruns the
            // range.
            val read = readSome(destination, offset + filled, length - filled)
            if (read < 0) {
                // Zero filled bytes means the stream ended between messages, which is a clean end
                // rather than an error.
                if (filled == 0) return false
                throw ConnectionLostException("stream ended inside a message")
            }
            // A zero-length request returns true at once without touching the connection.
            filled += read
        }
        return true
    }

    companion object {

        /** The default staging-buffer size. */
        private const val DEFAULT_CAPACITY = 16 * 1024

        /** The reader a handshake and then its channel read [connection] through, with the default buffer. */
        fun bound(connection: RawConnection): ConnectionReader = ConnectionReader(connection)
    }
}
