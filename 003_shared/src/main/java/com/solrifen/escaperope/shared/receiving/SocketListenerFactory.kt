/*
 * Opens a socket listener and wraps it as a Listener, turning any IOException at start into a
 * ListenException that keeps the original as its cause.
 */
package com.solrifen.escaperope.shared.receiving

import com.solrifen.escaperope.core.net.SocketListener
import com.solrifen.escaperope.core.net.Sockets
import com.solrifen.escaperope.core.session.InboundConnection
import java.io.IOException

/** Listens through [Sockets] with its default settings. */
class SocketListenerFactory : ListenerFactory {
    override suspend fun listen(): Listener =
        try {
            Listening(Sockets.listen())
        } catch (e: IOException) {
            throw ListenException("cannot listen: ${e.message}", e)
        }

    /**
     * Forwards port, next and close straight to the wrapped socket and keeps no state of its own.
     */
    private class Listening(private val socket: SocketListener) : Listener {
        override val port get() = socket.port

        override suspend fun next(): InboundConnection? = socket.next()

        override fun close() = socket.close()
    }
}
