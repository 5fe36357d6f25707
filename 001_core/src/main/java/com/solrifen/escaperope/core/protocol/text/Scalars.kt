package com.solrifen.escaperope.core.protocol.text

import kotlin.text.encodeToByteArray

/** Walks [this] one Unicode scalar (code point) at a time. */
fun String.forEachCodePoint(action: (Int) -> Unit) {
    var index = 0
    while (index < length) {
        val high = this[index]
        // A high surrogate without a following low surrogate, or a lone low surrogate, is passed
        // on as its own code unit rather than dropped.
        if (high.isHighSurrogate() && index + 1 < length && this[index + 1].isLowSurrogate()) {
            val low = this[index + 1]
            // For example, U+1F600 arrives as D83D DE00: 0x10000 + (0x3D shl 10) + 0x200 =
            // 0x1F600.
            action(0x10000 + ((high.code - 0xD800) shl 10) + (low.code - 0xDC00))
            index += 2
        } else {
            action(high.code)
            index += 1
        }
    }
}

/** Appends one scalar, rejoining it into a surrogate pair when it is outside the BMP. */
fun StringBuilder.appendCodePoint(codePoint: Int) {
    // Values below 0x10000, including lone surrogate code units, fit in one char unchanged.
    if (codePoint < 0x10000) {
        append(codePoint.toChar())
    } else {
        val offset = codePoint - 0x10000
        append((0xD800 + (offset ushr 10)).toChar())
        append((0xDC00 + (offset and 0x3FF)).toChar())
    }
}

/** [count] scalars from the start, never splitting a pair. */
fun String.takeCodePoints(count: Int): String {
    var end = 0
    var taken = 0
    while (end < length && taken < count) {
        // An unpaired surrogate counts as one scalar, matching forEachCodePoint.
        end += if (this[end].isHighSurrogate() && end + 1 < length && this[end + 1].isLowSurrogate()) 2 else 1
        taken++
    }
    return substring(0, end)
}

/** [this] minus its last scalar, never splitting a pair. Symmetric with [String.takeCodePoints]. */
fun String.dropLastCodePoint(): String {
    // Empty input is returned as is, so repeated calls stop at the empty string.
    if (isEmpty()) return this
    val pair = length >= 2 && this[length - 1].isLowSurrogate() && this[length - 2].isHighSurrogate()
    return substring(0, length - if (pair) 2 else 1)
}

/** UTF-8 length in bytes. */
val String.utf8Size: Int
    get() = encodeToByteArray().size
