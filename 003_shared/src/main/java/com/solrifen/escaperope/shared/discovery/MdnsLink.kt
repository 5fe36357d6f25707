package com.solrifen.escaperope.shared.discovery

/**
 * One mDNS-servable link: its name and the addresses a peer can reach us on
 * there. Equality compares the address bytes; the hash uses the name only.
 */
class MdnsLink(
    val name: String,
    val ipv4: List<ByteArray>,
    val ipv6: List<ByteArray>,
) {
    /**
     * Arrays compare by identity, so each address is turned into a list to compare its bytes.
     */
    override fun equals(other: Any?): Boolean =
        other is MdnsLink && other.name == name &&
            other.ipv4.map { it.toList() } == ipv4.map { it.toList() } &&
            other.ipv6.map { it.toList() } == ipv6.map { it.toList() }

    /**
     * Links with the same name but different addresses share a hash, which stays consistent with
     * equals.
     */
    override fun hashCode(): Int = name.hashCode()
}
