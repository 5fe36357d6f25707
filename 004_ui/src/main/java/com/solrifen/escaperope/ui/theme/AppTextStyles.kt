package com.solrifen.escaperope.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

/**
 * Accessor for the extra (non-M3) text styles from `LocalExtraTextStyles`.
 */
object AppTextStyles {
    val sectionLabel: TextStyle
        @Composable get() = LocalExtraTextStyles.current.sectionLabel
    val mono: TextStyle
        @Composable get() = LocalExtraTextStyles.current.mono
}
