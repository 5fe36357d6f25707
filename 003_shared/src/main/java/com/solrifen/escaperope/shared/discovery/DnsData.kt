package com.solrifen.escaperope.shared.discovery

/** A record's payload. The shapes are also the only ones [DnsMessage] encodes, so decoding keeps nothing it cannot build. */
sealed interface DnsData {
    /** `PTR`: the name to ask for next. */
    data class Pointer(val target: DnsName) : DnsData

    /** `SRV`: where the service lives. */
    data class Service(val target: DnsName, val port: Int) : DnsData

    /** `TXT`: opaque record bytes. */
    class Text(val record: ByteArray) : DnsData {
        /**
         * Arrays compare by identity, so equality and hashing go through the contents to let equal
         * records match.
         */
        override fun equals(other: Any?) = other is Text && other.record.contentEquals(record)

        override fun hashCode() = record.contentHashCode()
    }

    /** `A` / `AAAA`: four or sixteen bytes of address, never parsed as an address string here. */
    class Address(val bytes: ByteArray) : DnsData {
        /**
         * Compared by content, like Text.
         */
        override fun equals(other: Any?) = other is Address && other.bytes.contentEquals(bytes)

        override fun hashCode() = bytes.contentHashCode()
    }

    /** RFC 1035 TYPE code. */
    val type: Int
        get() = when (this) {
            is Pointer -> 12
            is Service -> 33
            is Text -> 16
            is Address -> if (bytes.size == 4) 1 else 28
        }
}
