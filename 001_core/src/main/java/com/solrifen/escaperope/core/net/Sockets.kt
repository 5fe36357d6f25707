package com.solrifen.escaperope.core.net

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.StandardSocketOptions
import java.nio.channels.AsynchronousServerSocketChannel
import java.nio.channels.AsynchronousSocketChannel
import java.nio.channels.CompletionHandler
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Opening TCP sockets: outbound [connect]s and [listen]ers. Connections get
 * `TCP_NODELAY` enabled, which turns off Nagle's algorithm.
 */
object Sockets {

    /** Default connection deadline, used by [connect] when none is given. */
    val CONNECT_TIMEOUT: Duration = 10.toDuration(DurationUnit.SECONDS)

    /**
     * Connects to [host]:[port] (IPv4 or IPv6 literal / resolvable host), or returns
     * null on failure — an unresolvable host, a channel that cannot be opened, a
     * refused or failed connect, or no connect completing within [timeout].
     */
    suspend fun connect(host: String, port: Int, timeout: Duration = CONNECT_TIMEOUT): SocketConnection? {
        // Name resolution can block on DNS, so it runs on the IO dispatcher; an unknown host
        // surfaces as an IOException and becomes null.
        val address = withContext(Dispatchers.IO) {
            try {
                InetSocketAddress(InetAddress.getByName(host), port)
            } catch (e: IOException) {
                null
            }
        } ?: return null

        // If opening fails, no channel exists yet, so there is nothing to close.
        val channel = try {
            AsynchronousSocketChannel.open()
        } catch (e: IOException) {
            return null
        }

        // `withTimeoutOrNull` bounds the connect: if no handler fires by the deadline
        // the coroutine is cancelled, and the cancellation handler below closes the
        // channel (which fails the pending connect), so the handler then resumes a
        // coroutine that is already cancelled — a no-op.
        val connected = withTimeoutOrNull(timeout) {
            suspendCancellableCoroutine { cont ->
                cont.invokeOnCancellation { closeQuietly(channel) }
                try {
                    channel.connect(address, Unit, object : CompletionHandler<Void?, Unit> {
                        override fun completed(result: Void?, attachment: Unit) {
                            cont.resume(true)
                        }
                        override fun failed(cause: Throwable, attachment: Unit) {
                            cont.resume(false)
                        }
                    })
                } catch (e: RuntimeException) {
                    // The connect was rejected up front: report failure instead of throwing.
                    cont.resume(false)
                }
            }
        } == true

        // A timeout yields null from withTimeoutOrNull, and the `== true` comparison folds that
        // into false along with a failed connect.
        if (!connected) {
            // After a cancellation this channel may already be closed; a second close is harmless
            // and keeps every failure path from leaking it.
            closeQuietly(channel)
            return null
        }
        // Even a completed connect can end as null if setting the socket option fails.
        return configured(channel)
    }

    /**
     * Starts a listener bound to [port] on [address] (all interfaces by default). A
     * [port] of 0 lets the OS choose.
     *
     * @throws IOException if the listener cannot be opened or bound (e.g. the port is taken).
     */
    fun listen(port: Int = 0, address: InetAddress? = null): SocketListener {
        val server = AsynchronousServerSocketChannel.open()
        try {
            // The option must be set before bind, so that a port whose earlier sockets linger in
            // TIME_WAIT can be bound again.
            server.setOption(StandardSocketOptions.SO_REUSEADDR, true)
            server.bind(InetSocketAddress(address, port))
        } catch (e: IOException) {
            // Without this close, a failed bind would leak the opened channel, since the caller
            // never receives it.
            closeQuietly(server)
            throw e
        }
        return SocketListener(server)
    }

    /** Enables `TCP_NODELAY` on [channel], then wraps it. */
    internal fun configured(channel: AsynchronousSocketChannel): SocketConnection? {
        return try {
            channel.setOption(StandardSocketOptions.TCP_NODELAY, true)
            SocketConnection(channel)
        } catch (e: IOException) {
            // Setting the option failed: don't hand back a half-initialised connection.
            closeQuietly(channel)
            null
        }
    }

    /**
     * Used only on paths that are already abandoning the resource, where a close error has no one
     * to report to.
     */
    internal fun closeQuietly(closeable: AutoCloseable) {
        try {
            closeable.close()
        } catch (e: Exception) {
            // Nothing to recover.
        }
    }
}
