package com.solrifen.escaperope.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.solrifen.escaperope.shared.app.ActiveTransfer
import com.solrifen.escaperope.shared.app.NearbyDevice
import com.solrifen.escaperope.shared.app.WaitingTransfer
import com.solrifen.escaperope.shared.history.Direction
import com.solrifen.escaperope.shared.history.HistoryEntry
import com.solrifen.escaperope.ui.components.DeviceAvatar
import com.solrifen.escaperope.ui.components.HistoryRow
import com.solrifen.escaperope.ui.components.LocalDesktopChrome
import com.solrifen.escaperope.ui.components.LocalDesktopLayout
import com.solrifen.escaperope.ui.components.SectionHeader
import com.solrifen.escaperope.ui.components.SectionLabel
import com.solrifen.escaperope.ui.components.Scrolling
import com.solrifen.escaperope.ui.components.TransferCard
import com.solrifen.escaperope.ui.components.TrustLine
import com.solrifen.escaperope.ui.components.WaitingTransferCard
import com.solrifen.escaperope.ui.components.cardColor
import com.solrifen.escaperope.ui.components.focusRing
import com.solrifen.escaperope.ui.components.listEnter
import com.solrifen.escaperope.ui.components.listExit
import com.solrifen.escaperope.ui.icons.ropeAlert
import com.solrifen.escaperope.ui.icons.ropeChevronUpDown
import com.solrifen.escaperope.ui.icons.ropePanelClose
import com.solrifen.escaperope.ui.icons.ropeSettings
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.action_close
import com.solrifen.escaperope.ui.resources.app_name
import com.solrifen.escaperope.ui.resources.home_device_switch
import com.solrifen.escaperope.ui.resources.home_empty_scanning
import com.solrifen.escaperope.ui.resources.home_empty_title
import com.solrifen.escaperope.ui.resources.home_receives_while_open
import com.solrifen.escaperope.ui.resources.home_section_history_link
import com.solrifen.escaperope.ui.resources.home_section_recent
import com.solrifen.escaperope.ui.resources.home_section_transfers
import com.solrifen.escaperope.ui.resources.home_sending_to
import com.solrifen.escaperope.ui.resources.home_settings
import com.solrifen.escaperope.ui.resources.home_target_hint
import com.solrifen.escaperope.ui.theme.EscapeRopeTheme

import org.jetbrains.compose.resources.stringResource

/** How many recent history rows the Home screen surfaces. */
private const val RECENT = 4

/**
 * The Home screen: the send target, the input tiles, active and waiting transfers, received
 * files and recent history below a collapsing top app bar.
 *
 * Pure UI over state the app shell already holds: [nearby] presence, the [selected] target (may
 * be null), the live [transfers], recent [history] and the blocking [obstacle]. [nowMillis] is
 * the clock for relative timestamps in the history rows.
 */
@Composable
fun HomeScreen(
    nearby: List<NearbyDevice>,
    selected: NearbyDevice?,
    transfers: List<ActiveTransfer>,
    history: List<HistoryEntry>,
    obstacle: Obstacle?,
    nowMillis: Long,
    onSettings: () -> Unit,
    onSwitchDevice: () -> Unit,
    onTile: (Tile) -> Unit,
    onHistory: () -> Unit,
    modifier: Modifier = Modifier,
    /** Transfers waiting to start; those already among [transfers] are not shown twice. */
    waiting: List<WaitingTransfer> = emptyList(),
    /** Received files, shown in their own section while there are any. */
    received: List<ReceivedFiles> = emptyList(),
    receivedActions: ReceivedActions = ReceivedActions.None,
    /** Shows a note that files are received only while the app is open. */
    receivesOnlyWhileOpen: Boolean = false,
    /** Modifier applied to the target card. */
    targetModifier: Modifier = Modifier,
    /** Adds a close button to the top bar when not null. */
    onClose: (() -> Unit)? = null,
) {
    // The header collapses fully on scroll.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()

    Column(
        modifier = modifier
            .fillMaxSize()
            // Only the collapsing bar uses the connection; without that bar it would take every
            // downward scroll to collapse a bar that isn't there.
            .then(if (LocalDesktopLayout.current) Modifier else Modifier.nestedScroll(scrollBehavior.nestedScrollConnection)),
    ) {
        // On desktop the bar is a plain TopAppBar, hosted in the window chrome's title bar when
        // there is one.
        val desktop = LocalDesktopLayout.current
        // The container and scrolled colors are the same, so the bar does not change tint when
        // content scrolls under it.
        val appBarColors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
            scrolledContainerColor = MaterialTheme.colorScheme.surface,
        )
        // The title and actions are built once and shared by both bar variants, so the two layouts
        // show the same items.
        val title = @Composable { Text(stringResource(Res.string.app_name)) }
        val actions: @Composable RowScope.() -> Unit = {
            IconButton(onClick = onSettings) {
                Icon(ropeSettings, contentDescription = stringResource(Res.string.home_settings))
            }
            if (onClose != null) {
                // Shown only when onClose is given. Otherwise the bar carries just the settings
                // action.
                IconButton(onClick = onClose) {
                    Icon(ropePanelClose, contentDescription = stringResource(Res.string.action_close))
                }
            }
        }
        val chrome = LocalDesktopChrome.current
        // The desktop bar does not use the scroll behavior, so it stays the same height.
        if (desktop) {
            val bar = @Composable {
                TopAppBar(
                    title = title,
                    actions = actions,
                    windowInsets = WindowInsets(0, 0, 0, 0),
                    colors = appBarColors,
                )
            }
            // With a desktop chrome, the bar is handed to its TitleBar instead of being placed
            // inline. Either way it is composed only once.
            if (chrome != null) chrome.TitleBar(bar) else bar()
        } else {
            // Elsewhere a collapsing LargeTopAppBar driven by the scroll behavior.
            LargeTopAppBar(
                title = title,
                actions = actions,
                windowInsets = WindowInsets(0, 0, 0, 0),
                colors = appBarColors,
                scrollBehavior = scrollBehavior,
            )
        }
        // The same ScrollState drives both verticalScroll and Scrolling, so they work on one
        // scroll position.
        val scrollState = rememberScrollState()
        // weight(1f) gives the scrolling body whatever height the bar leaves over. Without it, the
        // fillMaxSize body would take the full column height.
        Scrolling(state = scrollState, modifier = Modifier.weight(1f)) { Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp)
                .padding(top = 4.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // The obstacle card sits above the target card, so whatever blocks sending is seen
            // before the target.
            if (obstacle != null) ObstacleCard(obstacle)

            // The send gesture: target card first (who), then the input tiles (what).
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionLabel(stringResource(Res.string.home_sending_to), Modifier.padding(start = 4.dp))
                // searching is true when there is no obstacle or the obstacle is quiet. A loud
                // obstacle therefore replaces the scanning text and spinner with the empty title.
                TargetCard(
                    selected = selected,
                    choosable = nearby.isNotEmpty(),
                    // Only claim to be scanning while no loud obstacle is shown.
                    searching = obstacle == null || obstacle.quiet,
                    onClick = onSwitchDevice,
                    modifier = targetModifier,
                )
            }

            ActionTileGrid(onTile = onTile)

            // Active transfers, then waiting ones that are not active yet.
            val queued = waiting.filter { w -> transfers.none { it.id == w.id } }
            // The section appears if either list has entries. Because queued has already dropped
            // waiting ids that are among transfers, a transfer that moves from waiting to active
            // is drawn once, as its TransferCard.
            if (transfers.isNotEmpty() || queued.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SectionLabel(stringResource(Res.string.home_section_transfers), Modifier.padding(start = 4.dp))
                    // Keyed by transfer id.
                    transfers.forEach { t -> key(t.id) { TransferCard(t) } }
                    // The key is the waiting id, so a card keeps its state while entries ahead of
                    // it appear or drop out.
                    queued.forEach { w -> key(w.id) { WaitingTransferCard(w) } }
                }
            }

            // Unlike the transfer and history sections, received files animate in and out with
            // listEnter and listExit when the list goes from empty to non-empty or back.
            AnimatedVisibility(
                visible = received.isNotEmpty(),
                enter = listEnter,
                exit = listExit,
            ) { ReceivedSection(received, receivedActions) }

            // Received history rows for transfers that are still waiting are left out of the
            // recent list; their waiting cards stand for them.
            val waitingIds = queued.mapTo(HashSet()) { it.id }
            // A received history row is hidden when the id built as "in:<device>:<transferId>"
            // matches a queued waiting transfer. For example, device "laptop" and transfer 7 give
            // "in:laptop:7". Rows that were sent are never hidden, and neither are waiting
            // transfers that are already active, because waitingIds is built from queued rather
            // than from waiting.
            val recent = history.filterNot {
                it.direction == Direction.Received &&
                    "in:${it.device}:${it.transferId}" in waitingIds
            }
            // The header and the card are left out entirely when nothing remains after filtering,
            // including when history is empty.
            if (recent.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    SectionHeader(
                        title = stringResource(Res.string.home_section_recent),
                        actionLabel = stringResource(Res.string.home_section_history_link),
                        onAction = onHistory,
                    )
                    // One card holding the rows, with dividers between them.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(MaterialTheme.shapes.large)
                            .background(cardColor)
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                    ) {
                        // At most RECENT rows are shown, 4 here. The filtering is done before
                        // take, so hidden waiting rows do not use up a slot. With 6 entries of
                        // which 2 are hidden, the first 4 visible ones are shown.
                        recent.take(RECENT).forEachIndexed { index, entry ->
                            if (index > 0) {
                                // Inset divider between rows.
                                HorizontalDivider(
                                    modifier = Modifier.padding(start = 61.dp),
                                    color = MaterialTheme.colorScheme.outlineVariant,
                                )
                            }
                            HistoryRow(entry = entry, nowMillis = nowMillis)
                        }
                    }
                }
            }

            // This note is drawn last, after all sections, and only when the flag is set.
            if (receivesOnlyWhileOpen) {
                Text(
                    text = stringResource(Res.string.home_receives_while_open),
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }
        } }
    }
}

/** A quiet hint or a loud error card for whatever currently blocks sending. */
@Composable
private fun ObstacleCard(obstacle: Obstacle, modifier: Modifier = Modifier) {
    // A quiet obstacle uses the normal card color. Any other obstacle uses the error container,
    // with onErrorContainer for its text.
    val container =
        if (obstacle.quiet) cardColor
        else MaterialTheme.colorScheme.errorContainer
    val content =
        if (obstacle.quiet) MaterialTheme.colorScheme.onSurfaceVariant
        else MaterialTheme.colorScheme.onErrorContainer

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(container)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The quiet hint gets an error-tinted icon and an onSurface title; the loud card
            // uses its content color for both.
            Icon(
                imageVector = ropeAlert,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (obstacle.quiet) MaterialTheme.colorScheme.error else content,
            )
            // A quiet title uses onSurface, so it reads stronger than the onSurfaceVariant body
            // below it.
            Text(
                text = obstacle.title,
                color = if (obstacle.quiet) MaterialTheme.colorScheme.onSurface else content,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        Text(
            text = obstacle.body,
            color = content,
            style = MaterialTheme.typography.bodySmall,
        )
        // The button appears only when there is an action label, and onAction is wired only in
        // that case.
        if (obstacle.action != null) {
            Button(
                onClick = obstacle.onAction,
                shape = MaterialTheme.shapes.medium,
            ) { Text(obstacle.action, style = MaterialTheme.typography.labelLarge) }
        }
    }
}

/**
 * The send target card: avatar, then the device name and trust line, or a scanning/empty hint
 * when there is no target. [onClick] fires only when [choosable], which also shows the ⇅
 * chevron; otherwise a loading indicator shows while [searching].
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun TargetCard(
    selected: NearbyDevice?,
    choosable: Boolean,
    searching: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // focusRing is applied before clip, so the ring is not cut off by the rounded shape. clickable
    // is turned off when nothing is choosable, so onClick never fires with no nearby devices.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .focusRing()
            .clip(MaterialTheme.shapes.large)
            .background(cardColor)
            .clickable(enabled = choosable, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no selected device, the avatar gets a null platform and is drawn as not connected.
        DeviceAvatar(platform = selected?.platform, online = selected != null)
        Column(Modifier.weight(1f)) {
            if (selected != null) {
                Text(
                    text = selected.shown.name,
                    style = MaterialTheme.typography.titleMedium,
                    // A long name ellipsizes on a single line.
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
                TrustLine(device = selected.shown)
            } else {
                // The scanning text shows only while searching. Otherwise the empty title shows,
                // as it does while a loud obstacle is up.
                Text(
                    text = stringResource(
                        if (searching) Res.string.home_empty_scanning else Res.string.home_empty_title,
                    ),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = stringResource(Res.string.home_target_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The chevron and the spinner never both show. Choosable takes priority, so the spinner is
        // seen only when there are no nearby devices and scanning is claimed.
        if (choosable) {
            Icon(
                imageVector = ropeChevronUpDown,
                contentDescription = stringResource(Res.string.home_device_switch),
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else if (searching) {
            LoadingIndicator(modifier = Modifier.size(28.dp))
        }
    }
}

/**
 * The previews run HomeScreenPreview over fixed sample states (normal, busy and empty) inside the
 * app theme.
 */
@Preview
@Composable
private fun HomeScreenPreview() {
    EscapeRopeTheme { HomeScreenPreview(PreviewHome) }
}

@Preview
@Composable
private fun HomeScreenBusyPreview() {
    EscapeRopeTheme { HomeScreenPreview(PreviewHomeBusy) }
}

@Preview
@Composable
private fun HomeScreenEmptyPreview() {
    EscapeRopeTheme { HomeScreenPreview(PreviewHomeEmpty) }
}
