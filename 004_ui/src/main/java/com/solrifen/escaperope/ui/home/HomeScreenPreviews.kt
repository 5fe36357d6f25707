package com.solrifen.escaperope.ui.home

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.solrifen.escaperope.ui.PreviewData
import com.solrifen.escaperope.ui.icons.ropeClose
import com.solrifen.escaperope.ui.icons.ropeSettings
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.action_close
import com.solrifen.escaperope.ui.resources.app_name
import com.solrifen.escaperope.ui.resources.home_settings
import com.solrifen.escaperope.ui.theme.EscapeRopeTheme
import org.jetbrains.compose.resources.stringResource

/**
 * Shared composable slots built once at file level, so each preview passes the same lambda rather
 * than building a new one. maxLines = 1 keeps a long translated app name on a single line.
 */
internal val appNameText = @Composable { Text(stringResource(Res.string.app_name), maxLines = 1) }
internal val settingsIcon =
    @Composable { Icon(ropeSettings, stringResource(Res.string.home_settings), tint = MaterialTheme.colorScheme.primary) }

/**
 * Sized to 16.dp and tinted onSurfaceVariant so the close action reads as secondary next to the
 * primary-tinted settings icon.
 */
internal val closeIcon = @Composable {
    Icon(
        ropeClose,
        stringResource(Res.string.action_close),
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

// ═══════════════════════════ Previews ═══════════════════════════

@Preview(showBackground = true)
@Composable
private fun HomeScreenPreview() {
    EscapeRopeTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
        ) {
            // All callbacks are no-ops because a preview only renders and never handles input.
            HomeScreen(
                nearbyDevices = PreviewData.nearby,
                meIdentity = PreviewData.mac,
                activeTransfers = emptyList(),
                history = PreviewData.history,
                obstacle = null,
                lastScanMillis = 1795000030000L,
                onOpenQr = {}, onOpenWifi = {}, onSendText = {},
                onSendFile = {},
                receivedItems = PreviewData.received,
            )
        }
    }
}

/**
 * Covers the worst case at once: an obstacle message, active transfers and an unrecognised
 * identity, with empty history.
 */
@Preview(showBackground = true)
@Composable
private fun HomeScreenObstaclePreview() {
    // The obstacle is built here instead of taken from PreviewData, so its wording can be checked
    // against the layout.
    val obstacle = Obstacle(
        title = "Other devices cannot find this one",
        body = "Check that Wi-Fi is on. EscapeRope keeps trying.",
    )
    EscapeRopeTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
        ) {
            HomeScreen(
                nearbyDevices = PreviewData.nearby,
                meIdentity = PreviewData.stranger,
                activeTransfers = PreviewData.transfers,
                history = emptyList(),
                obstacle = obstacle,
                lastScanMillis = 1795000030000L,
                onOpenQr = {}, onOpenWifi = {}, onSendText = {},
                onSendFile = {},
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun HomeScreenEmptyPreview() {
    // Fresh-install state: nothing found yet, still searching.
    EscapeRopeTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
        ) {
            // meIdentity is null, so this preview shows how HomeScreen renders with no identity.
            // searching = true is passed only here.
            HomeScreen(
                nearbyDevices = emptyList(),
                meIdentity = null,
                activeTransfers = emptyList(),
                history = emptyList(),
                obstacle = null,
                lastScanMillis = 1795000030000L,
                onOpenQr = {}, onOpenWifi = {}, onSendText = {},
                onSendFile = {},
                searching = true,
            )
        }
    }
}
