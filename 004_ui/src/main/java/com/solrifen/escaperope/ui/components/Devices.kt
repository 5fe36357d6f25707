/*
 * Compose pieces for showing nearby peers and letting the user pick one. DeviceChoiceRow builds
 * its row from a NearbyDevice: the platform goes to DeviceAvatar, which picks its glyph with
 * platformIcon, and the shown presentation goes to TrustLine. Selection is not held here: the
 * caller passes `selected` and handles `onClick`, and the row only redraws its fill, border and
 * indicator to match.
 */
package com.solrifen.escaperope.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.solrifen.escaperope.shared.app.NearbyDevice
import com.solrifen.escaperope.shared.trust.DevicePresentation
import com.solrifen.escaperope.ui.icons.ropeAlert
import com.solrifen.escaperope.ui.icons.ropeAndroid
import com.solrifen.escaperope.ui.icons.ropeCheck
import com.solrifen.escaperope.ui.icons.ropeLaptop
import com.solrifen.escaperope.ui.icons.ropePhone
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.offer_known_device
import com.solrifen.escaperope.ui.resources.offer_name_clash
import com.solrifen.escaperope.ui.resources.offer_new_device
import com.solrifen.escaperope.ui.resources.offer_verified_device
import com.solrifen.escaperope.ui.theme.connectedClientColor

import org.jetbrains.compose.resources.stringResource

/** Maps a peer's reported platform to its icon. */
fun platformIcon(platform: String?): ImageVector = when (platform) {
    "android" -> ropeAndroid
    "ios" -> ropePhone
    else -> ropeLaptop
}

/** Platform glyph over an optional live status dot. */
@Composable
fun DeviceAvatar(
    platform: String?,
    online: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
) {
    // The outer Box is fixed to `size` so the status dot can be aligned to its bottom-end corner
    // on top of the badge.
    Box(modifier.size(size)) {
        IconBadge(
            icon = platformIcon(platform),
            size = size,
            container = MaterialTheme.colorScheme.primaryContainer,
            tint = MaterialTheme.colorScheme.primary,
        )
        // Modifier order matters here: the border is drawn on the full 12dp circle, then padding
        // of 2.5dp leaves a 7dp inner area (12 − 2 × 2.5). That area is clipped and filled, giving
        // a ring in cardColor around the status colour.
        if (online) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(12.dp)
                    .border(2.5.dp, cardColor, CircleShape)
                    .padding(2.5.dp)
                    .clip(CircleShape)
                    .background(connectedClientColor)
            )
        }
    }
}

/** Trust state line: verified, known or new device. */
@Composable
fun TrustLine(device: DevicePresentation, modifier: Modifier = Modifier) {
    // Checks run in order, so a device that is both verified and known gets the verified label;
    // anything neither falls through to the new-device text.
    val label = stringResource(when {
        device.isVerified -> Res.string.offer_verified_device
        device.isKnown -> Res.string.offer_known_device
        else -> Res.string.offer_new_device
    })
    // Only verified devices get the connected colour; known and new devices share
    // onSurfaceVariant.
    Text(
        label,
        modifier = modifier,
        style = MaterialTheme.typography.bodySmall,
        color = if (device.isVerified) connectedClientColor
        else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Warning shown when device names clash. */
@Composable
fun NameClashWarning(modifier: Modifier = Modifier) {
    // Clipping before background makes the error fill follow the small shape; padding comes last,
    // so the 12dp inset lies inside the coloured area.
    Row(
        modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text beside it carries the message.
        Icon(
            imageVector = ropeAlert,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onErrorContainer,
        )
        Text(
            stringResource(Res.string.offer_name_clash),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
    }
}

/**
 * A selectable, full-width row for one nearby device, showing avatar, name, trust line and a round
 * selection indicator; tapping anywhere calls onClick.
 */
@Composable
fun DeviceChoiceRow(
    device: NearbyDevice,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val rowShape = MaterialTheme.shapes.medium
    // Clip comes before background and clickable so both the fill and the touch feedback stay
    // within rowShape. The border is added only when selected, and `Modifier` is a no-op
    // otherwise. Padding follows clickable, so the padded area also responds to taps.
    Row(
        modifier
            .fillMaxWidth()
            .focusRing(rowShape)
            .clip(rowShape)
            .background(
                if (selected) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surfaceContainer
            )
            .then(
                if (selected) Modifier.border(1.5.dp, MaterialTheme.colorScheme.primary, rowShape)
                else Modifier
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Every row passes online = true, so each listed device shows the status dot.
        DeviceAvatar(device.platform, online = true, size = 42.dp)
        // weight(1f) gives the text column the leftover width, so a long name is cut to one
        // ellipsized line instead of pushing the indicator off the row.
        Column(Modifier.weight(1f)) {
            Text(
                device.shown.name,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TrustLine(device.shown)
        }
        // A 22dp radio-style mark: filled with primary when selected, otherwise transparent with
        // an outlineVariant ring.
        Box(
            Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(if (selected) MaterialTheme.colorScheme.primary else Color.Transparent)
                .then(
                    if (selected) Modifier
                    else Modifier.border(2.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape)
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The check mark is drawn only in the selected state, in onPrimary, to contrast with
            // the primary fill.
            if (selected) {
                Icon(
                    imageVector = ropeCheck,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
    }
}
