/*
 * Supplies ready-made composable slots (the app name text, settings and close icons) and sample
 * home-screen states, and renders HomeScreen with fixed data for design-time previews. Three
 * @Preview functions call HomeScreen directly inside EscapeRopeTheme. Each uses a different mix of
 * nearby devices, selection, transfers, history and obstacle. PreviewHomeState bundles the same
 * inputs, so one HomeScreenPreview(home) overload can render any of the three named states. Every
 * call passes no-op lambdas for the callbacks and fixes nowMillis to PreviewData.NOW, so each
 * render gets the same time value.
 */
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
import com.solrifen.escaperope.shared.app.ActiveTransfer
import com.solrifen.escaperope.shared.app.NearbyDevice
import com.solrifen.escaperope.shared.app.WaitingTransfer
import com.solrifen.escaperope.shared.history.HistoryEntry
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
 * These are stored as composable lambdas so they can be handed to other composables as content
 * slots. maxLines = 1 keeps the app name on a single line.
 */
internal val appNameText = @Composable { Text(stringResource(Res.string.app_name), maxLines = 1) }
/**
 * The localized home_settings string doubles as the icon's content description for accessibility
 * services.
 */
internal val settingsIcon =
    @Composable { Icon(ropeSettings, stringResource(Res.string.home_settings), tint = MaterialTheme.colorScheme.primary) }

/**
 * At 16 dp and tinted onSurfaceVariant, the close glyph is smaller and more muted than the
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
        // fillMaxSize makes the surface colour cover the whole preview canvas, not only the area
        // behind HomeScreen's content.
        Surface(
            modifier = Modifier.fillMaxSize(),
        ) {
            // The callbacks are empty lambdas, so taps do nothing here. waiting is omitted, which
            // compiles only because HomeScreen declares a default for it.
            HomeScreen(
                nearby = PreviewData.nearby,
                selected = PreviewData.mac,
                transfers = emptyList(),
                history = PreviewData.history,
                obstacle = null,
                nowMillis = PreviewData.NOW,
                onSettings = {}, onSwitchDevice = {}, onTile = {},
                onHistory = {},
                received = PreviewData.received,
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun HomeScreenObstaclePreview() {
    // This is the same obstacle text as in PreviewHomeBusy, written out twice rather than shared.
    val obstacle = Obstacle(
        title = "Other devices cannot find this one",
        body = "Check that Wi-Fi is on. EscapeRope keeps trying.",
    )
    EscapeRopeTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
        ) {
            // This call pairs the obstacle with PreviewData.stranger as the selection and with
            // active transfers, but no history. received is left out and falls back to
            // HomeScreen's default.
            HomeScreen(
                nearby = PreviewData.nearby,
                selected = PreviewData.stranger,
                transfers = PreviewData.transfers,
                history = emptyList(),
                obstacle = obstacle,
                nowMillis = PreviewData.NOW,
                onSettings = {}, onSwitchDevice = {}, onTile = {},
                onHistory = {},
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
            // selected is null, so this preview shows how HomeScreen renders with no target;
            // with no obstacle it shows as searching.
            HomeScreen(
                nearby = emptyList(),
                selected = null,
                transfers = emptyList(),
                history = emptyList(),
                obstacle = null,
                nowMillis = PreviewData.NOW,
                onSettings = {}, onSwitchDevice = {}, onTile = {},
                onHistory = {},
            )
        }
    }
}

/** One sample state of the home screen: what the previews in HomeScreen.kt show. */
internal class PreviewHomeState(
    val nearby: List<NearbyDevice>,
    val transfers: List<ActiveTransfer> = emptyList(),
    val waiting: List<WaitingTransfer> = emptyList(),
    val history: List<HistoryEntry> = emptyList(),
    val received: List<ReceivedFiles> = emptyList(),
    val obstacle: Obstacle? = null,
)

/**
 * Only nearby devices, history and received files are set. Transfers, waiting and obstacle stay at
 * their empty or null defaults, so this state has nothing in progress and no obstacle.
 */
internal val PreviewHome = PreviewHomeState(
    nearby = PreviewData.nearby,
    history = PreviewData.history,
    received = PreviewData.received,
)

/**
 * Covers the worst case at once: an obstacle message, active and waiting transfers, with empty
 * history.
 */
internal val PreviewHomeBusy = PreviewHomeState(
    nearby = PreviewData.nearby,
    transfers = PreviewData.transfers,
    waiting = listOf(PreviewData.waiting("in:3")),
    obstacle = Obstacle(
        title = "Other devices cannot find this one",
        body = "Check that Wi-Fi is on. EscapeRope keeps trying.",
    ),
)

// Fresh-install state: nothing found yet, still searching.
internal val PreviewHomeEmpty = PreviewHomeState(nearby = emptyList())

@Composable
internal fun HomeScreenPreview(home: PreviewHomeState) {
    Surface(
        modifier = Modifier.fillMaxSize(),
    ) {
        // waiting and received are passed through explicitly here. The direct previews above leave
        // waiting at HomeScreen's default in all three, and received in the obstacle and empty
        // ones.
        HomeScreen(
            nearby = home.nearby,
            selected = home.nearby.firstOrNull(),
            transfers = home.transfers,
            history = home.history,
            obstacle = home.obstacle,
            nowMillis = PreviewData.NOW,
            onSettings = {}, onSwitchDevice = {}, onTile = {},
            onHistory = {},
            waiting = home.waiting,
            received = home.received,
        )
    }
}
