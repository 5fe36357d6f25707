package com.solrifen.escaperope.shared.receiving

import com.solrifen.escaperope.core.session.ConnectionSource

/** A started listener that yields inbound connections. */
interface Listener : ConnectionSource {
    val port: Int
    /**
     * Ends the listener; port stays readable since it only reads the socket.
     */
    fun close()
}
