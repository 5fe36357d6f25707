/*
 * Shared Compose pieces for the home screen: an uppercased section header, a card fill color and a
 * square icon tile. Each reads its colors or shapes from MaterialTheme during composition, so they
 * follow the active scheme.
 */
package com.solrifen.escaperope.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.solrifen.escaperope.ui.theme.AppTextStyles

import java.util.Locale

/**
 * Small capital section header, styled with [AppTextStyles].
 */
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Locale.ROOT keeps the uppercasing independent of the device locale.
    Text(
        text = text.uppercase(Locale.ROOT),
        style = AppTextStyles.sectionLabel,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = modifier,
    )
}

/** The fill of the cards on the home screen. */
val cardColor: Color
    /**
     * A composable getter, because the theme can only be read inside composition.
     */
    @Composable get() = MaterialTheme.colorScheme.surfaceContainer

/**
 * A rounded square tile showing an icon: a flat surfaceContainerHighest
 * tile, the icon in onSurface.
 */
@Composable
fun IconBadge(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    container: Color = MaterialTheme.colorScheme.surfaceContainerHighest,
    tint: Color = MaterialTheme.colorScheme.onSurface,
) {
    // Order matters: size fixes the tile, clip rounds it, and background then fills only the
    // rounded area.
    Box(
        modifier =
            modifier
                .size(size)
                .clip(MaterialTheme.shapes.small)
                .background(container),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is decorative and scaled to 46% of the tile, so a default 44dp tile holds a
        // 20.24dp icon.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(size * 0.46f),
        )
    }
}
