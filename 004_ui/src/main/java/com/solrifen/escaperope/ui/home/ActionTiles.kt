/*
 * Lays out four tappable tiles in two rows of two and reports which one was tapped through a
 * single callback. ActionTileGrid reads the theme colors once and passes them to the private
 * ActionTile, along with a Tile value for each tile. ActionTile draws an icon, a title and a
 * subtitle inside a rounded card of fixed height.
 */
package com.solrifen.escaperope.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.unit.dp
import com.solrifen.escaperope.ui.components.cardColor
import com.solrifen.escaperope.ui.components.focusRing
import com.solrifen.escaperope.ui.icons.ropeClipboard
import com.solrifen.escaperope.ui.icons.ropeDocument
import com.solrifen.escaperope.ui.icons.ropePhotos
import com.solrifen.escaperope.ui.icons.ropeText
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.home_tile_clipboard
import com.solrifen.escaperope.ui.resources.home_tile_clipboard_subtitle
import com.solrifen.escaperope.ui.resources.home_tile_files
import com.solrifen.escaperope.ui.resources.home_tile_files_subtitle
import com.solrifen.escaperope.ui.resources.home_tile_photos
import com.solrifen.escaperope.ui.resources.home_tile_photos_subtitle
import com.solrifen.escaperope.ui.resources.home_tile_text
import com.solrifen.escaperope.ui.resources.home_tile_text_subtitle
import org.jetbrains.compose.resources.stringResource

@Composable
fun ActionTileGrid(onTile: (Tile) -> Unit, modifier: Modifier = Modifier) {
    // The theme colors and cardColor are read once here and shared by all four tiles.
    val colors = MaterialTheme.colorScheme
    val card = cardColor
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each tile gets weight 1f, so the two tiles split the row width equally after the 12dp
        // gap. For a 360dp row, each tile is (360 - 12) / 2 = 174dp wide.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Only the Files tile uses the primary color pair and leaves out subtitleColor, so its
            // subtitle falls back to onPrimary at 66% alpha. The other three tiles use the card
            // color with onSurfaceVariant subtitles.
            ActionTile(
                icon = ropeDocument,
                title = stringResource(Res.string.home_tile_files),
                subtitle = stringResource(Res.string.home_tile_files_subtitle),
                container = colors.primary, content = colors.onPrimary,
                onClick = { onTile(Tile.Files) }, modifier = Modifier.weight(1f),
            )
            ActionTile(
                icon = ropePhotos,
                title = stringResource(Res.string.home_tile_photos),
                subtitle = stringResource(Res.string.home_tile_photos_subtitle),
                container = card, content = colors.onSurface,
                onClick = { onTile(Tile.Photos) }, modifier = Modifier.weight(1f),
                subtitleColor = colors.onSurfaceVariant,
            )
        }
        // This row uses the same spacing and weights as the first row, so its tiles line up in
        // columns with the tiles above.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            ActionTile(
                icon = ropeClipboard,
                title = stringResource(Res.string.home_tile_clipboard),
                subtitle = stringResource(Res.string.home_tile_clipboard_subtitle),
                container = card, content = colors.onSurface,
                onClick = { onTile(Tile.Clipboard) }, modifier = Modifier.weight(1f),
                subtitleColor = colors.onSurfaceVariant,
            )
            ActionTile(
                icon = ropeText,
                title = stringResource(Res.string.home_tile_text),
                subtitle = stringResource(Res.string.home_tile_text_subtitle),
                container = card, content = colors.onSurface,
                onClick = { onTile(Tile.Text) }, modifier = Modifier.weight(1f),
                subtitleColor = colors.onSurfaceVariant,
            )
        }
    }
}

/**
 * The default subtitleColor is derived from content, so a caller that passes only a content color
 * gets a matching dimmed subtitle.
 */
@Composable
private fun ActionTile(
    icon: ImageVector,
    title: String,
    subtitle: String,
    container: Color,
    content: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitleColor: Color = content.copy(alpha = 0.66f),
) {
    // Modifier order matters here. Clip comes before background and clickable, so the fill and the
    // press ripple follow the large shape. Padding comes last, so the whole 132dp area, padding
    // included, responds to clicks. focusRing sits outside the clip, so whatever it draws is not
    // cut to the shape.
    Column(
        modifier
            .height(132.dp)
            .focusRing()
            .clip(MaterialTheme.shapes.large)
            .background(container)
            .clickable(onClick = onClick)
            .padding(18.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // The icon has a null description, so screen readers rely on the title and subtitle text.
        // SpaceBetween pins the icon to the top and the text column to the bottom of the fixed
        // height.
        Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = content)
        Column {
            Text(title, color = content, style = MaterialTheme.typography.titleLarge)
            Text(subtitle, color = subtitleColor, style = MaterialTheme.typography.labelMedium)
        }
    }
}
