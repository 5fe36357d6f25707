package com.solrifen.escaperope.core.net

import com.solrifen.escaperope.core.session.ConnectionSource
import com.solrifen.escaperope.core.session.InboundConnection

import java.net.InetSocketAddress
import java.nio.channels.AsynchronousServerSocketChannel
import java.nio.channels.AsynchronousSocketChannel
import java.nio.channels.CompletionHandler

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * TCP [ConnectionSource] backed by an [AsynchronousServerSocketChannel]. Callers must
 * [close] this when finished. `port` is read once, eagerly, at construction.
 *
 * Concurrency: [Mutex] serializes [next]. A pending accept is kept in `inFlight` so that a
 * caller that stops waiting does not lose the connection; the next call awaits it again.
 *
 * A failed accept, or an `accept(...)` call that throws synchronously, ends the stream:
 * [next] returns `null` instead of throwing.
 */
class SocketListener(
    private val server: AsynchronousServerSocketChannel,
) : ConnectionSource, AutoCloseable {
    private val lock = Mutex()
    private var inFlight: CompletableDeferred<AsynchronousSocketChannel?>? = null

    /**
     * Read eagerly at construction; the cast assumes the channel is already bound to an inet
     * address.
     */
    val port: Int = (server.localAddress as InetSocketAddress).port

    override suspend fun next(): InboundConnection? = lock.withLock {
        acceptNext()
    }

    /**
     * A connection that `Sockets.configured` rejects is treated as a dropped connection
     * attempt: it is skipped and the listener waits for the next one.
     */
    private suspend fun acceptNext(): InboundConnection? {
        while (true) {
            // Reuse a pending accept left by a caller that was cancelled while awaiting, so the
            // connection it produces is handed to this call instead of being lost; the channel
            // permits only one outstanding accept.
            val accepting = inFlight ?: startAccept().also { inFlight = it }
            val channel = accepting.await()
            // Cleared only after await returns, so cancellation during await keeps the deferred
            // for the next call.
            inFlight = null
            // A null here means the accept failed; every later call starts a fresh accept.
            if (channel == null) return null
            // A rejected connection loops back to accept again instead of ending the stream.
            val configured = Sockets.configured(channel) ?: continue
            return InboundConnection(configured, configured.remoteAddress)
        }
    }

    private fun startAccept(): CompletableDeferred<AsynchronousSocketChannel?> {
        val deferred = CompletableDeferred<AsynchronousSocketChannel?>()
        try {
            server.accept(Unit, object : CompletionHandler<AsynchronousSocketChannel, Unit> {
                override fun completed(channel: AsynchronousSocketChannel, attachment: Unit) {
                    deferred.complete(channel)
                }

                override fun failed(cause: Throwable, attachment: Unit) {
                    // The cause is dropped; callers only see end-of-stream.
                    deferred.complete(null)
                }
            })
        } catch (e: RuntimeException) {
            // accept(...) can throw synchronously rather than through the handler's
            // failure arm (for example when the channel is already closed). Treat it as
            // the same end-of-stream the failure arm represents.
            deferred.complete(null)
        }
        return deferred
    }

    override fun close() {
        Sockets.closeQuietly(server)
    }
}
