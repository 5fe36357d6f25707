package com.solrifen.escaperope.shared.discovery

/**
 * The raw mDNS I/O: a transport presenting a list of usable links.
 */
interface MdnsTransport {
    /** The links currently usable. */
    val links: List<MdnsLink>

    /** Re-evaluate the links now. */
    fun refresh(): Boolean

    /** The next message received. */
    suspend fun receive(): ByteArray?

    /** Send the message built by [message] for each link; a null message skips that link. */
    suspend fun send(message: (MdnsLink) -> ByteArray?)

    /**
     * Called on the transport a factory opened; the interface promises nothing about later calls.
     */
    fun close()
}
