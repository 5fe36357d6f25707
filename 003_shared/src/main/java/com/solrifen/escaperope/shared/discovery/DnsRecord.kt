package com.solrifen.escaperope.shared.discovery

/**
 * One DNS record.
 */
data class DnsRecord(
    val name: DnsName,
    val data: DnsData,
    /** Time-to-live of the record. */
    val ttl: Int,
    /** The mDNS unique flag. */
    val unique: Boolean = false,
)
