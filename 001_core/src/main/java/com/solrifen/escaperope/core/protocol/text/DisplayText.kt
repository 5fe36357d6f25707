package com.solrifen.escaperope.core.protocol.text

import com.solrifen.escaperope.core.protocol.ProtocolLimits

/**
 * Normalization and cleanup for names that reach the user. Two results, two rules:
 *
 * - [clean] is for **display**: it strips invisible characters, collapses spaces, and bounds the
 *   length. It does not replace look-alike characters.
 * - [nameSkeleton] is for **comparison** of names only: NFKC-folded, lowercased, without control
 *   or format characters and without a trailing copy counter. It is too lossy to display.
 */
object DisplayText {
    private const val LINE_FEED = 10

    /**
     * Cleans [name] for display, bounded to 64 scalars; returns [fallback] when nothing survives
     * cleaning.
     */
    fun deviceName(name: String, fallback: String): String {
        // Cleaning may strip everything, such as a name made only of format characters, and leaves
        // an empty string.
        val cleaned = clean(name, maxScalars = ProtocolLimits.MAX_DEVICE_NAME_SCALARS)
        return cleaned.ifEmpty { fallback }
    }

    /**
     * Cleans [text] for display: removes invisible characters, turns space separators into ASCII
     * spaces and collapses runs of them to one, strips the ends, and bounds the result to
     * [maxScalars] Unicode scalar values.
     *
     * With [keepLineBreaks], line breaks are unified to `\n` and kept, and line breaks are
     * stripped from the ends as well as spaces.
     */
    fun clean(
        text: String,
        maxScalars: Int,
        keepLineBreaks: Boolean = false,
    ): String {
        // Unifying first means CRLF is seen as one LF below, not as a removed CR followed by a
        // kept LF.
        val source = if (keepLineBreaks) unifyLineBreaks(text) else text
        val visible = buildString(source.length) {
            var index = 0
            while (index < source.length) {
                val codePoint = source.codePointAt(index)
                // Without keepLineBreaks an LF is a control character and is dropped by
                // appendRendered.
                if (keepLineBreaks && codePoint == LINE_FEED) {
                    append('\n')
                } else {
                    appendRendered(codePoint)
                }
                index += Character.charCount(codePoint)
            }
        }
        // The edges to strip differ by mode so a kept line break never starts or ends the result.
        val edges = if (keepLineBreaks) charArrayOf(' ', '\n') else charArrayOf(' ')
        val normalized = visible.collapseSpaces()
        // The cut is trimmed again so the result never ends in a space or line break.
        return normalized.trim(*edges).takeCodePoints(maxScalars).trim(*edges)
    }

    /**
     * NFKC-folds, then lowercases, drops control and format characters, turns whitespace into
     * single spaces and removes a trailing copy counter — comparison input only, not for display.
     */
    fun nameSkeleton(name: String): String {
        // Folding comes before lowercasing so compatibility forms such as fullwidth letters
        // compare equal to plain ones.
        val folded = name.toNfkc().lowercase()
        val mapped = buildString(folded.length) {
            var index = 0
            while (index < folded.length) {
                val codePoint = folded.codePointAt(index)
                when {
                    codePoint.isControlOrFormat() -> Unit
                    // Only BMP whitespace is mapped; a supplementary scalar is never treated as
                    // whitespace here.
                    codePoint <= 0xFFFF && codePoint.toChar().isWhitespace() -> append(' ')
                    else -> appendCodePoint(codePoint)
                }
                index += Character.charCount(codePoint)
            }
        }
        // The counter is removed after trimming, so "Name (1)" and "Name" give the same skeleton,
        // while "Name(1)" keeps its digits.
        return mapped.collapseSpaces().trim(' ').replace(TRAILING_COUNTER, "")
    }

    /**
     * Unifies line breaks to `\n`: CRLF becomes a single `\n`, and every other break in
     * [LINE_BREAKS] becomes `\n`.
     */
    private fun unifyLineBreaks(text: String): String = buildString(text.length) {
        for (index in text.indices) {
            val char = text[index]
            // The CR of a CRLF pair is skipped and the LF that follows is appended, leaving one
            // break.
            if (char == '\r' && index + 1 < text.length && text[index + 1] == '\n') continue
            append(if (char in LINE_BREAKS) '\n' else char)
        }
    }

    /** Characters treated as line breaks: CR, LF, NEL and the Unicode line and paragraph separators. */
    private const val LINE_BREAKS = "\r\n\u0085\u2028\u2029"

    /** A trailing copy counter such as "Name (1)", removed from skeletons. */
    private val TRAILING_COUNTER = Regex(" \\([0-9]+\\)$")
}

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
