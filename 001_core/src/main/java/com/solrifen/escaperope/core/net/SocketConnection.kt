package com.solrifen.escaperope.core.net

import com.solrifen.escaperope.core.channel.ConnectionLostException
import com.solrifen.escaperope.core.channel.RawConnection
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.AsynchronousSocketChannel
import java.nio.channels.CompletionHandler
import java.util.concurrent.CancellationException
import kotlin.coroutines.resumeWithException
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * TCP [com.solrifen.escaperope.core.channel.RawConnection] over an
 * [AsynchronousSocketChannel]. Reads and writes are each serialized by their own lock. The peer's
 * EOF maps to `-1`.
 *
 * A read is two-phase: the channel lands bytes in [received], and only the slice of them the caller
 * asked for is copied out into the caller's array.
 */
class SocketConnection(private val channel: AsynchronousSocketChannel) : RawConnection {

    private val readLock = Mutex()
    private val writeLock = Mutex()

    /** The peer's address as reported by the socket, or `"unknown"` when it has none. */
    val remoteAddress: String = (channel.remoteAddress as? InetSocketAddress)?.address?.hostAddress
        ?: "unknown"

    /** Bytes landed by the channel, not yet handed to the caller; `limit == 0` when nothing is buffered. */
    private val received = ByteBuffer.allocate(BUFFER_SIZE).apply { limit(0) }

    /** The at-most-one channel read running on [received], or null when none is in flight. */
    private var inFlight: CompletableDeferred<Int>? = null

    /** Set once the channel has returned `-1`; latches subsequent reads at `-1`. */
    private var ended = false

    override suspend fun read(buffer: ByteArray, offset: Int, length: Int): Int = readLock.withLock {
        if (ended) return@withLock -1
        // A new channel read starts only when the last one has been consumed and the buffer is
        // empty; a read still in flight (e.g. left by a cancelled caller) is awaited rather than
        // duplicated.
        if (inFlight == null && !received.hasRemaining()) inFlight = startRead()
        inFlight?.let { op ->
            val filled = op.await()
            // Cleared before the EOF check so a finished operation is never awaited twice.
            inFlight = null
            if (filled < 0) {
                ended = true
                return@withLock -1
            }
        }
        // A short caller array takes only part of the landed bytes; the rest stay in received for
        // the next call, e.g. 100 landed and length 30 returns 30 and leaves 70.
        val count = min(length, received.remaining())
        received.get(buffer, offset, count)
        count
    }

    /** Start one channel read into [received]; the returned deferred carries the channel's byte count, or -1 at EOF. */
    private fun startRead(): CompletableDeferred<Int> {
        val op = CompletableDeferred<Int>()
        // clear() resets position to 0 and limit to capacity so the channel can fill the whole
        // buffer.
        received.clear()
        try {
            channel.read(received, Unit, object : CompletionHandler<Int, Unit> {
                override fun completed(n: Int, attachment: Unit) {
                    // flip() turns the filled region into the readable slice; at EOF nothing was
                    // written, so the limit becomes 0.
                    received.flip()
                    op.complete(n)
                }

                override fun failed(t: Throwable, attachment: Unit) {
                    // Keeps the invariant that an empty buffer has limit 0, so no stale bytes are
                    // read after a failure.
                    received.limit(0)
                    op.completeExceptionally(lost(t))
                }
            })
        } catch (t: RuntimeException) {
            received.limit(0)
            op.completeExceptionally(lost(t))
        }
        return op
    }

    override suspend fun write(bytes: ByteArray, offset: Int, length: Int) = writeLock.withLock {
        val src = ByteBuffer.wrap(bytes, offset, length)
        try {
            // A channel write may accept fewer bytes than remain, so it repeats until src is
            // drained.
            while (src.hasRemaining()) await<Int> { channel.write(src, Unit, it) }
        } catch (c: CancellationException) {
            // A cancelled write may leave the stream partially written, so the connection is closed.
            close()
            throw c
        }
    }

    /**
     * Takes the write lock so the output is not shut down in the middle of a write.
     */
    override suspend fun shutdownOutput(): Unit = writeLock.withLock {
        try {
            channel.shutdownOutput()
        } catch (e: IOException) {
            throw lost(e)
        }
    }

    override fun close() {
        try {
            channel.close()
        } catch (_: IOException) {
            // close failures are ignored
        }
    }

    /**
     * Start an async NIO operation and suspend until its completion handler fires, translating a
     * channel failure into [ConnectionLostException] and closing the socket on cancellation.
     */
    private suspend fun <T> await(start: (CompletionHandler<T, Unit>) -> Unit): T =
        suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { close() }
            // A handler start that throws synchronously never reaches the handler, so the
            // continuation is resumed here instead.
            try {
                start(AwaitCompletionHandler(cont))
            } catch (t: RuntimeException) {
                cont.resumeWithException(lost(t))
            }
        }

    companion object {
        /** Size of the per-socket landing buffer. */
        const val BUFFER_SIZE = 65536

        /** Translate a NIO failure into a [ConnectionLostException], passing one through unchanged. */
        fun lost(cause: Throwable): ConnectionLostException = cause as? ConnectionLostException
            ?: ConnectionLostException(cause.message ?: cause::class.simpleName ?: "socket failure", cause)
    }
}
