package com.solrifen.escaperope.core.protocol.text

import com.solrifen.escaperope.core.protocol.ProtocolLimits

/**
 * Turns a peer-chosen name into a file name that is harmless on every platform.
 */
object FileNames {
    /**
     * Returns a name that is safe to write on Android, Windows, macOS, and Linux.
     *
     * No forbidden character survives, the reserved device names are neutralized, leading and
     * trailing dots and spaces are removed, and the result is bounded to 200 UTF-8 bytes
     * *including* the extension.
     */
    fun displayName(peerName: String): String {
        // NFC first makes composed and decomposed spellings of a name give the same file name.
        val folded = buildString(peerName.length) {
            val source = peerName.toNfc()
            var index = 0
            while (index < source.length) {
                val codePoint = source.codePointAt(index)
                // Only ASCII code points are checked, so a look-alike such as a fullwidth slash is
                // passed to appendRendered unchanged.
                if (codePoint <= 0x7F && codePoint.toChar() in FORBIDDEN) {
                    append('_')
                } else {
                    // Invisible scalars are dropped; space separators become spaces.
                    appendRendered(codePoint)
                }
                index += Character.charCount(codePoint)
            }
        }.collapseSpaces().trim(*EDGES)
        // A name made only of dots, spaces or invisible characters trims to empty and becomes
        // "file".
        var name = folded.ifEmpty { EMPTY_NAME }
        // The prefix makes "CON.txt" into "_CON.txt", whose stem no longer matches.
        if (isReservedDeviceName(name)) name = "_$name"
        // At most 200 UTF-8 bytes, extension included.
        return if (name.utf8Size > ProtocolLimits.MAX_DISPLAY_NAME_BYTES) shorten(name) else name
    }

    /** The name for the [n]th copy of [displayName]: "photo.jpg" → "photo (2).jpg". */
    fun numbered(displayName: String, n: Int): String {
        // A name without a splittable extension gets the counter at the end: ".hidden" gives
        // ".hidden (2)".
        val (stem, extension) = splitExtension(displayName)
        return "$stem ($n)$extension"
    }

    private fun isReservedDeviceName(name: String): Boolean {
        // Only the part before the first dot counts, with trailing spaces ignored: "CON  .png" and
        // "CON.evil.txt" are both reserved, not just a bare "CON".
        val stem = name.substringBefore('.').trimEnd(' ').uppercase()
        // The stem is uppercased first, so "con" and "Con" also match.
        if (stem in RESERVED) return true
        // Superscript digits count as port digits too.
        // The length check is what keeps an ordinary name like "COM-port-notes" from matching.
        return stem.length == 4 &&
            (stem.startsWith("COM") || stem.startsWith("LPT")) && stem[3] in PORT_DIGITS
    }

    /**
     * Only called once the name is over 200 bytes; the extension is kept whole and the stem is cut
     * code point by code point.
     */
    private fun shorten(name: String): String {
        // The stem is trimmed again after the cut, which can land right after a space or a dot.
        val (stem, extension) = splitExtension(name)
        // The extension is at most 16 bytes, so the budget is at least 184 bytes.
        val budget = ProtocolLimits.MAX_DISPLAY_NAME_BYTES - extension.utf8Size
        var body = stem
        while (body.utf8Size > budget) body = body.dropLastCodePoint()
        // Trimming can leave an empty stem, for example when only dots remained, and then "file"
        // is used.
        val safe = body.trim(*EDGES)
        return safe.ifEmpty { EMPTY_NAME } + extension
    }

    /**
     * Splits off the extension — the suffix that starts at the last dot, and only while a name
     * has a stem in front of it. ".hidden" stays whole, and so does any suffix of more than 16
     * bytes counted from the dot.
     */
    private fun splitExtension(name: String): Pair<String, String> {
        val dot = name.lastIndexOf('.')
        // A dot at index 0 or no dot at all means there is no extension.
        if (dot <= 0) return name to ""
        val extension = name.substring(dot)
        // A suffix such as ".averyveryverylongpart" over 16 bytes is kept as part of the stem.
        if (extension.utf8Size > MAX_EXTENSION_BYTES) return name to ""
        return name.substring(0, dot) to extension
    }

    /** Characters not allowed in a file name component; each becomes `_`. */
    private const val FORBIDDEN = "/\\:*?\"<>|"

    /** Trimmed from both ends of a name. */
    private val EDGES = charArrayOf(' ', '.')

    /** The name used when nothing survives cleaning. */
    private const val EMPTY_NAME = "file"

    private const val MAX_EXTENSION_BYTES = 16

    private val RESERVED = setOf("CON", "PRN", "AUX", "NUL", "CONIN\$", "CONOUT\$")
    /**
     * COM¹ and LPT³ are matched as well as the plain digit forms.
     */
    private const val PORT_DIGITS = "0123456789¹²³"
}
