package com.solrifen.escaperope.core.protocol.json

/**
 * The whole object is built as a string and encoded to UTF-8 bytes in one step.
 */
public fun writeJsonObject(write: JsonObjectWriter.() -> Unit): ByteArray =
    buildString { JsonObjectWriter(this).wrap(write) }.encodeToByteArray()

internal fun StringBuilder.appendJsonString(value: String) {
    append('"')
    var index = 0
    while (index < value.length) {
        when (val c = value[index]) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            else -> when {
                c.code < 0x20 -> append("\\u00").append(HEX[c.code shr 4]).append(HEX[c.code and 0xF])
                // A high surrogate immediately followed by a low one is one code point outside the BMP, and
                // passes through as itself. Any other surrogate stands alone and is replaced with U+FFFD.
                c.isHighSurrogate() && index + 1 < value.length && value[index + 1].isLowSurrogate() -> {
                    append(c).append(value[index + 1])
                    // Skips the low surrogate already appended with its pair.
                    index++
                }
                // Lone surrogates cannot be encoded as UTF-8, so they are replaced before
                // encodeToByteArray sees them.
                c.isSurrogate() -> append('\uFFFD')
                else -> append(c)
            }
        }
        index++
    }
    append('"')
}

private const val HEX = "0123456789abcdef"
