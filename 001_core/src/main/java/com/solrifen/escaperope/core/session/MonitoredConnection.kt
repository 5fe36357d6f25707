package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.RawConnection
import kotlin.comparisons.maxOf
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.TimeSource

/**
 * Keeps the raw read/write times of the wrapped connection.
 * `silence` reports as zero while nothing is waiting to read.
 */
internal class MonitoredConnection(
    private val delegate: RawConnection,
    val clock: TimeSource.WithComparableMarks,
) : RawConnection {
    @Volatile private var lastReceived = clock.markNow()
    @Volatile private var lastSent = clock.markNow()
    // Non-null for the whole span of a read, not just extended on bytes arriving.
    @Volatile private var readWaitingSince: ComparableTimeMark? = null

    /**
     * maxOf picks the later mark, so silence counts from the last received byte or from when this
     * read began, whichever is newer.
     */
    val silence: Duration
        get() = readWaitingSince?.let { maxOf(it, lastReceived).elapsedNow() } ?: Duration.ZERO

    val sinceLastWrite: Duration get() = lastSent.elapsedNow()

    override suspend fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // Set before the delegate call so a read blocked with no data already counts as silence.
        readWaitingSince = clock.markNow()
        try {
            return delegate.read(buffer, offset, length).also {
                // A zero or negative count is not treated as data, so it leaves lastReceived
                // unchanged.
                if (it > 0) lastReceived = clock.markNow()
            }
        } finally {
            // Cleared on return, exception or cancellation, so silence drops back to zero between
            // reads.
            readWaitingSince = null
        }
    }

    override suspend fun write(bytes: ByteArray, offset: Int, length: Int) {
        delegate.write(bytes, offset, length)
        // Stamped only after the delegate write returns; a write that throws leaves lastSent
        // unchanged.
        lastSent = clock.markNow()
    }

    override suspend fun shutdownOutput() = delegate.shutdownOutput()
    override fun close() = delegate.close()
}
