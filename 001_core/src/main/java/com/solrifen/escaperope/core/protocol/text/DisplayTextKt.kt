@file:JvmName("DisplayTextKt")

package com.solrifen.escaperope.core.protocol.text

/** Appends [codePoint] as rendered: visible scalars as they are, space separators as an ASCII
 * space, and removed scalars not at all. */
fun StringBuilder.appendRendered(codePoint: Int) {
    // Only the ASCII space is emitted for space separators, which is what collapseSpaces looks
    // for.
    when (codePoint.renderingOf()) {
        Rendering.Visible -> appendCodePoint(codePoint)
        Rendering.Space -> append(' ')
        Rendering.Removed -> Unit
    }
}

/** Collapses runs of ASCII spaces to one. */
fun CharSequence.collapseSpaces(): String = buildString(length) {
    // The flag carries across characters, so "a   b" becomes "a b", while other whitespace such as
    // tabs is left alone.
    var previousWasSpace = false
    for (char in this@collapseSpaces) {
        val isSpace = char == ' '
        if (!isSpace || !previousWasSpace) append(char)
        previousWasSpace = isSpace
    }
}
