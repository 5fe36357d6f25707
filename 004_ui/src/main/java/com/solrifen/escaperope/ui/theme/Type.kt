/*
 * Builds the app's text styles in Compose. Two private helpers turn bundled font resources into a
 * proportional FontFamily and a monospace FontFamily. appTypography fills all fifteen Material 3
 * Typography slots from the proportional family, and extraTextStyles adds two styles that
 * Typography has no slot for. Both public functions are composable, so they must run inside a
 * composition, and each call reaches the helpers with its own remembered state.
 */
package com.solrifen.escaperope.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.figtree
import com.solrifen.escaperope.ui.resources.jetbrains_mono
import org.jetbrains.compose.resources.Font

/**
 * A static local with no usable default: reading it where no ancestor has provided a value throws
 * IllegalStateException with this message.
 */
val LocalExtraTextStyles = staticCompositionLocalOf<ExtraTextStyles> {
    error("no EscapeRopeTheme above")
}

@Composable
private fun bodyFontFamily(): FontFamily {
    // One Font entry is made per listed weight, all from the same figtree resource, so a style's
    // fontWeight chooses among these entries.
    val weights = listOf(
        FontWeight.Normal,
        FontWeight.Medium,
        FontWeight.SemiBold,
        FontWeight.Bold,
        FontWeight.ExtraBold,
    )
    val fonts = weights.map { Font(Res.font.figtree, it) }
    // Because the list of fonts is the key, the FontFamily is built again only when that list
    // differs from the one seen in the previous composition.
    return remember(fonts) { FontFamily(fonts) }
}

@Composable
private fun monoFontFamily(): FontFamily {
    // The monospace family registers only three weights, and the code style below uses Normal.
    val weights = listOf(
        FontWeight.Normal,
        FontWeight.Medium,
        FontWeight.SemiBold,
    )
    val fonts = weights.map { Font(Res.font.jetbrains_mono, it) }
    return remember(fonts) { FontFamily(fonts) }
}

@Composable
fun appTypography(): Typography {
    // Display, headline and title styles tighten letter spacing at large sizes. For example,
    // displayLarge at 48sp with -0.03em gives about -1.44sp, and headlineSmall at 24sp with
    // -0.025em gives -0.6sp. Body and label styles keep the default spacing.
    val bodyFamily = bodyFontFamily()
    // Display styles use the same family as body text.
    val displayFamily = bodyFamily
    // Line heights are fixed sp values, not multipliers. bodyLarge sets 16sp text on 24sp lines
    // (1.5x), while displayLarge sets 48sp on 50sp (about 1.04x).
    return Typography(
        displayLarge = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 48.sp,
            lineHeight = 50.sp,
            letterSpacing = (-0.03).em,
        ),
        displayMedium = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 40.sp,
            lineHeight = 44.sp,
            letterSpacing = (-0.03).em,
        ),
        displaySmall = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 34.sp,
            lineHeight = 38.sp,
            letterSpacing = (-0.03).em,
        ),
        headlineLarge = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 30.sp,
            lineHeight = 36.sp,
            letterSpacing = (-0.025).em,
        ),
        headlineMedium = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 26.sp,
            lineHeight = 31.sp,
            letterSpacing = (-0.025).em,
        ),
        headlineSmall = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 24.sp,
            lineHeight = 29.sp,
            letterSpacing = (-0.025).em,
        ),
        titleLarge = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 20.sp,
            lineHeight = 25.sp,
            letterSpacing = (-0.02).em,
        ),
        titleMedium = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
            lineHeight = 21.sp,
            letterSpacing = (-0.01).em,
        ),
        titleSmall = TextStyle(
            fontFamily = displayFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 15.sp,
            lineHeight = 20.sp,
        ),
        bodyLarge = TextStyle(
            fontFamily = bodyFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 16.sp,
            lineHeight = 24.sp,
        ),
        bodyMedium = TextStyle(
            fontFamily = bodyFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 15.sp,
            lineHeight = 22.sp,
        ),
        bodySmall = TextStyle(
            fontFamily = bodyFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        ),
        labelLarge = TextStyle(
            fontFamily = bodyFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
            lineHeight = 20.sp,
        ),
        labelMedium = TextStyle(
            fontFamily = bodyFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        ),
        labelSmall = TextStyle(
            fontFamily = bodyFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        ),
    )
}

@Composable
fun extraTextStyles(): ExtraTextStyles {
    // This calls bodyFontFamily again rather than reusing appTypography's result, so this call
    // site keeps its own remembered FontFamily.
    val bodyFamily = bodyFontFamily()
    val monoFamily = monoFontFamily()
    // meta uses positive tracking, where 0.08em at 12sp gives about 0.96sp, while code uses the
    // monospace family at the same size and line height as bodySmall.
    return ExtraTextStyles(
        meta = TextStyle(
            fontFamily = bodyFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            letterSpacing = 0.08.em,
        ),
        code = TextStyle(
            fontFamily = monoFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        ),
    )
}
