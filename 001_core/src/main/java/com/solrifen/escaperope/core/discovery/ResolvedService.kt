package com.solrifen.escaperope.core.discovery

/**
 * One mDNS instance that browsing has seen *and* resolved.
 */
data class ResolvedService(
    /** The DNS-SD instance name. */
    val instanceName: String,
    /** Every address the record carried. */
    val addresses: List<String>,
    /** The advertised port. */
    val port: Int,

    /**
     * The TXT entries in record order. A list of pairs rather than a map because keys may repeat.
     */
    val txt: List<Pair<String, String>>,
)
