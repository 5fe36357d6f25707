package com.solrifen.escaperope.shared.discovery

/** Opens the transport. */
fun interface MdnsTransportFactory {
    /**
     * Each call yields a transport that the caller must later close.
     */
    fun open(): MdnsTransport
}
