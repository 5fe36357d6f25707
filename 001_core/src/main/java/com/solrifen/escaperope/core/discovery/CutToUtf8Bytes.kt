package com.solrifen.escaperope.core.discovery

/**
 * The longest prefix of this string that is at most [limit] UTF-8 bytes, cut on a code point
 * boundary.
 */
fun String.cutToUtf8Bytes(limit: Int): String {
    var bytes = 0
    var i = 0
    while (i < length) {
        // Byte width of the code point at i: a valid surrogate pair is 4 bytes; a lone surrogate
        // counts as 3, like any other char at or above 0x800.
        val width = if (
            this[i].isHighSurrogate() && i + 1 < length && this[i + 1].isLowSurrogate()
        ) 4 else if (this[i].code < 0x80) 1 else if (this[i].code < 0x800) 2 else 3
        // Stops before a code point that would overflow, so a pair is never split; limit 63 with
        // "é" at bytes 62–63 keeps 62 bytes.
        if (bytes + width > limit) break
        bytes += width
        i += if (width == 4) 2 else 1
    }
    // take(i) counts chars, and i never stops inside a valid pair. An empty string, or a limit of
    // 0 or less, gives an empty result.
    return take(i)
}
