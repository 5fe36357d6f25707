package com.solrifen.escaperope.shared.trust

import kotlin.text.hexToByteArray

//וידוי: המרת hex ל-bytes - null אם ה-hex לא חוקי
private fun String.hexToBytesOrNull(): ByteArray? = try {
    // Odd-length or non-hex input throws IllegalArgumentException, mapped to null below.
    hexToByteArray()
} catch (e: IllegalArgumentException) {
    null  //מקרה של hex לא חוקי
}
