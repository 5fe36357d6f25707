package com.solrifen.escaperope.core.discovery

/**
 * DNS-SD TXT record encoding: each entry is one length byte followed by `key=value`.
 */
object TxtRecord {
    /** The longest entry, in bytes. */
    private const val MAX_ENTRY = 255

    /** Iterates [entries] in the map's own order. */
    fun encode(entries: Map<String, String>): ByteArray {
        val parts = entries.map { (key, value) ->
            require(key.isNotEmpty() && '=' !in key) { "not a TXT key: \"$key\"" }
            "$key=$value".encodeToByteArray().also {
                require(it.size <= MAX_ENTRY) { "TXT entry \"$key\" is too long" }
            }
        }
        // One length byte per entry plus its bytes; `{"v":"3"}` encodes to 4 bytes.
        val out = ByteArray(parts.sumOf { it.size + 1 })
        var at = 0
        for (part in parts) {
            out[at++] = part.size.toByte()
            part.copyInto(out, at)
            at += part.size
        }
        return out
    }

    /**
     * The inverse of [encode]. Entries with an empty key are skipped; a truncated record yields the
     * entries before the truncation.
     */
    fun decode(record: ByteArray): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        var at = 0
        while (at < record.size) {
            // Mask the signed byte, so a length byte of 0xC8 reads as 200, not -56.
            val n = record[at++].toInt() and 0xff
            // A length running past the end means truncation; entries decoded so far are kept.
            if (at + n > record.size) break
            val end = at + n
            // Only the first '=' splits, so "a=b=c" gives key "a", value "b=c"; no '=' gives an
            // empty value.
            val equals = (at until end).firstOrNull { record[it] == '='.code.toByte() } ?: end
            if (equals != at) {
                val value = if (equals == end) "" else record.decodeToString(equals + 1, end)
                out += record.decodeToString(at, equals) to value
            }
            at = end
        }
        return out
    }
}
