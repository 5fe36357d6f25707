package com.solrifen.escaperope.core.discovery

/**
 * A resolved `(address, port)` pair — one reachable doorway to a service's data plane.
 */
data class Endpoint(
    /** Textual IP address. */
    val address: String,
    val port: Int,
)
