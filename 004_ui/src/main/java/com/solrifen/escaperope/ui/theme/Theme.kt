package com.solrifen.escaperope.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/** The green of a connected device: its status dot and the verified label. */
val connectedClientColor = Color(0xFF2E9E5B)

/**
 * Only these three roles are set. Every other role keeps the default of Material's light scheme.
 */
private val lightColors = lightColorScheme(
    primary = Color(0xFF3358D4),
    primaryContainer = Color(0xFFDCE3FF),
    surfaceContainer = Color(0xFFEEF0F6),
)

/**
 * Same three roles for dark. blackColors copies this scheme, so any change here also reaches it.
 */
private val darkColors = darkColorScheme(
    primary = Color(0xFFA9BBFF),
    primaryContainer = Color(0xFF26387A),
    surfaceContainer = Color(0xFF23252C),
)

/** The dark scheme on pure black, for [com.solrifen.escaperope.shared.settings.Settings.blackBackground]. */
private val blackColors = darkColors.copy(
    background = Color.Black,
    surface = Color.Black,
    surfaceContainerLowest = Color.Black,
    surfaceContainerLow = Color(0xFF0C0C0E),
    surfaceContainer = Color(0xFF16171B),
)

/** The text styles Material's [androidx.compose.material3.Typography] has no slot for. */
class ExtraTextStyles(meta: TextStyle, code: TextStyle) {
    /** Small capitals over a section. */
    val sectionLabel = meta

    /** Fingerprints and other text compared character by character. */
    val mono = code
}

/**
 * The app's colours and type: light or dark as the system is, and black in place of the dark
 * background when [blackBackground] is set.
 */
@Composable
fun EscapeRopeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    blackBackground: Boolean = false,
    content: @Composable () -> Unit,
) {
    // blackBackground counts only in dark theme. With darkTheme false, the light scheme is used
    // whatever it says.
    val colors = when {
        !darkTheme -> lightColors
        blackBackground -> blackColors
        else -> darkColors
    }
    MaterialTheme(colorScheme = colors, typography = appTypography()) {
        // The extra styles are provided inside MaterialTheme, so content can read both the
        // Material type and LocalExtraTextStyles.
        CompositionLocalProvider(LocalExtraTextStyles provides extraTextStyles(), content = content)
    }
}
