package com.solrifen.escaperope.core.protocol.text

import kotlin.text.CharCategory

/**
 * The joiners are format characters but shape scripts such as Persian and emoji sequences, so they
 * are kept.
 */
private const val ZERO_WIDTH_NON_JOINER = 0x200C

private const val ZERO_WIDTH_JOINER = 0x200D

/**
 * How this scalar is rendered for display.
 *
 * The zero-width non-joiner and joiner are kept. Noncharacters are removed. In the BMP, space
 * separators become a space, while control, format, surrogate, private-use, unassigned, line and
 * paragraph separator characters are removed. Outside the BMP, supplementary format and
 * private-use characters are removed.
 */
fun Int.renderingOf(): Rendering = when (this) {
    // The joiners are checked before the category rules, which would otherwise remove them as
    // format characters.
    ZERO_WIDTH_NON_JOINER, ZERO_WIDTH_JOINER -> Rendering.Visible
    else -> {
        // Covers U+xxFFFE and U+xxFFFF in every plane plus U+FDD0 to U+FDEF.
        if (isNoncharacter()) return Rendering.Removed
        // Reached only by scalars that are not noncharacters, so U+FFFE and U+FFFF never reach the
        // category lookup.
        when {
            // Only BMP scalars are looked up by category, since toChar would truncate larger ones.
            this <= 0xFFFF -> when (toChar().category) {
                // LINE_SEPARATOR and PARAGRAPH_SEPARATOR are U+2028 and U+2029; they are removed,
                // not turned into line breaks.
                CharCategory.CONTROL, CharCategory.FORMAT, CharCategory.SURROGATE,
                CharCategory.PRIVATE_USE, CharCategory.UNASSIGNED,
                CharCategory.LINE_SEPARATOR, CharCategory.PARAGRAPH_SEPARATOR -> Rendering.Removed
                // Space separators such as the no-break space U+00A0 or U+3000 become a plain
                // space instead of being removed.
                CharCategory.SPACE_SEPARATOR -> Rendering.Space
                else -> Rendering.Visible
            }
            // Unassigned supplementary scalars are kept because no category check is made above
            // the BMP.
            isSupplementaryFormat() || isSupplementaryPrivateUse() -> Rendering.Removed
            else -> Rendering.Visible
        }
    }
}

/**
 * Whether this scalar is a control or format character ([CharCategory.CONTROL] or
 * [CharCategory.FORMAT]); outside the BMP only the listed supplementary format characters count.
 */
fun Int.isControlOrFormat(): Boolean =
    if (this > 0xFFFF) isSupplementaryFormat()
    else toChar().category.let { it == CharCategory.CONTROL || it == CharCategory.FORMAT }

/**
 * Masking with 0xFFFE matches the last two scalars of every plane: 0x1FFFE and 0x1FFFF both give
 * 0xFFFE.
 */
private fun Int.isNoncharacter(): Boolean =
    (this and 0xFFFE) == 0xFFFE || this in 0xFDD0..0xFDEF

/**
 * Planes 15 and 16, which begin at U+F0000, are private use; the plane 15 and 16 noncharacters
 * have already been removed.
 */
private fun Int.isSupplementaryPrivateUse(): Boolean =
    this >= 0xF0000

/** Format characters outside the BMP. */
private fun Int.isSupplementaryFormat(): Boolean = this == 0x110BD ||
    this == 0x110CD || this in 0x13430..0x1343F ||
    this in 0x1BCA0..0x1BCA3 || this in 0x1D173..0x1D17A ||
    this == 0xE0001 || this in 0xE0020..0xE007F
