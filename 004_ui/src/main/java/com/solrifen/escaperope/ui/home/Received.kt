package com.solrifen.escaperope.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.solrifen.escaperope.shared.settings.Settings
import com.solrifen.escaperope.ui.components.AnimatedItems
import com.solrifen.escaperope.ui.components.MenuAction
import com.solrifen.escaperope.ui.components.SectionHeader
import com.solrifen.escaperope.ui.components.WithContextMenu
import com.solrifen.escaperope.ui.components.cardColor
import com.solrifen.escaperope.ui.components.filesStayLabel
import com.solrifen.escaperope.ui.components.focusRing
import com.solrifen.escaperope.ui.components.receivedFromLabel
import com.solrifen.escaperope.ui.components.showInFolderLabel
import com.solrifen.escaperope.ui.icons.ropeReceived
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.action_cancel
import com.solrifen.escaperope.ui.resources.action_clear
import com.solrifen.escaperope.ui.resources.action_open
import com.solrifen.escaperope.ui.resources.action_remove
import com.solrifen.escaperope.ui.resources.action_share
import com.solrifen.escaperope.ui.resources.home_received_clear_title
import com.solrifen.escaperope.ui.resources.home_section_received
import com.solrifen.escaperope.ui.resources.offer_files

import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** How many received transfers to show on the Home page. */
private const val RECEIVED_SHOWN = 3

/** The dynamic noun for what was received — "boards.txt" for one file, "5 files" for a group. */
@Composable
fun ReceivedFiles.what(): String =
    names.singleOrNull() ?: pluralStringResource(Res.plurals.offer_files, names.size, names.size)

/**
 * The slice of received transfers shown on the Home page — the most recent [RECEIVED_SHOWN] when
 * the user has the page enabled, none otherwise.
 */
fun receivedOnHome(received: List<ReceivedFiles>, settings: Settings): List<ReceivedFiles> =
    if (settings.showReceivedOnHome) received.take(RECEIVED_SHOWN) else emptyList()

/**
 * The Home "Received" section: a header with a "Clear" action, then one [AnimatedItems] row per
 * transfer (a single file or a whole group). Swiping a row away removes it; clearing the whole
 * list asks for confirmation first.
 */
@Composable
fun ReceivedSection(received: List<ReceivedFiles>, actions: ReceivedActions, modifier: Modifier = Modifier) {
    // Plain remember, so the open dialog survives recomposition but is reset if the section leaves
    // composition.
    var confirmingClear by remember { mutableStateOf(false) }
    Column(modifier) {
        // The header's Clear action only opens the confirmation dialog and never clears directly.
        SectionHeader(stringResource(Res.string.home_section_received), stringResource(Res.string.action_clear)) { confirmingClear = true }
        // Keying rows by id keeps each row's swipe state and animation tied to its own transfer.
        // Without it, when one row is removed, the next row would take over the removed row's
        // dismissed state.
        AnimatedItems(received, key = { it.id }, spacing = 10.dp) { files -> RemovableReceivedCard(files, actions) }
    }
    if (confirmingClear) {
        // Both buttons and outside dismissal close the dialog. Only the confirm button calls
        // clear, and it closes the dialog before doing so.
        AlertDialog(
            onDismissRequest = { confirmingClear = false },
            title = { Text(stringResource(Res.string.home_received_clear_title)) },
            text = { Text(filesStayLabel()) },
            confirmButton = {
                TextButton(onClick = {
                    confirmingClear = false
                    actions.clear()
                }) { Text(stringResource(Res.string.action_clear)) }
            },
            dismissButton = { TextButton(onClick = { confirmingClear = false }) { Text(stringResource(Res.string.action_cancel)) } },
        )
    }
}

/**
 * Swipe-to-remove a received-files row, from [ReceivedCard]. A [SwipeToDismissBox] drags the card
 * right-to-left; once it has been swiped to the end the whole transfer is removed through
 * [ReceivedActions.remove]. Behind the card a bar shows a "Remove" cue.
 */
@Composable
private fun RemovableReceivedCard(files: ReceivedFiles, actions: ReceivedActions) {
    // Each row holds its own state. Because rows are keyed by id, a transfer newly shown on the
    // page starts undismissed.
    val dismissState = rememberSwipeToDismissBoxState()
    // Keyed on the settled value, so this runs once each time the row comes to rest rather than on
    // every recomposition. Only a finished end-to-start swipe removes the transfer. A settle back
    // to the default position does nothing.
    LaunchedEffect(dismissState.currentValue) {
        if (dismissState.currentValue == SwipeToDismissBoxValue.EndToStart) actions.remove(files)
    }
    // Only end-to-start is enabled, which matches the single direction the effect above acts on
    // and the background below draws for.
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = { if (dismissState.dismissDirection == SwipeToDismissBoxValue.EndToStart) RemoveBackground() },
        enableDismissFromStartToEnd = false,
    ) { ReceivedCard(files, actions) }
}

/** The bar revealed behind a [ReceivedCard] as it's swiped away, giving the swipe a "Remove" cue. */
@Composable
private fun RemoveBackground() {
    // Fills the whole swipe area and uses the card's shape, so the bar lines up exactly with the
    // card it sits behind. The label is aligned to the end because that side is uncovered first
    // when swiping end-to-start.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.error)
            .padding(horizontal = 22.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Text(
            text = stringResource(Res.string.action_remove),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onError,
        )
    }
}

/**
 * A rounded card for a received transfer.
 *
 * Layout: a header row (icon + title + "from <device>"), and a row of two action pills — "Open"
 * and a secondary action. A right-click opens the full options menu; a long-press offers "Remove".
 */
@Composable
fun ReceivedCard(files: ReceivedFiles, actions: ReceivedActions, modifier: Modifier = Modifier) {
    var menuOpen by remember { mutableStateOf(false) }
    val open = stringResource(Res.string.action_open)
    val share = stringResource(Res.string.action_share)
    val show = showInFolderLabel()
    val remove = stringResource(Res.string.action_remove)
    // The secondary action beside [Open]: "Share" when the platform provides one, otherwise
    // "Show in folder".
    val secondary = actions.share
        ?.let { MenuAction(share) { it(files) } }
        ?: MenuAction(show, onClick = actions.showInDownloads)
    // This list feeds the right-click menu in this order: Open, the secondary action, then Remove.
    // The same entries back the pills below, so the two stay in step.
    val items = listOf(
        MenuAction(open) { actions.open(files) },
        secondary,
        MenuAction(remove, destructive = true) { actions.remove(files) },
    )

    WithContextMenu(items, modifier) {
        // Modifier order matters here. Clipping comes before the background so the corners are
        // rounded. It also comes before the click handler so the ripple stays inside the shape.
        // Padding comes last so the whole card, padding included, is clickable.
        Column(
            Modifier
                .fillMaxWidth()
                .focusRing()
                .clip(MaterialTheme.shapes.large)
                .background(cardColor)
                .combinedClickable(onClick = { actions.open(files) }, onLongClick = { menuOpen = true })
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Header: icon, title and sender.
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No content description, because the title beside the icon already says what the
                // row is.
                Icon(ropeReceived, null, Modifier.size(26.dp), tint = MaterialTheme.colorScheme.primary)
                // The weight gives the text column the width left after the icon. Without it, long
                // titles would push past the card instead of ellipsizing.
                Column(Modifier.weight(1f)) {
                    // A middle ellipsis keeps both the start and the end of a long file name, so
                    // the extension stays visible. For a group, the text is the plural count.
                    Text(
                        text = files.what(),
                        style = MaterialTheme.typography.titleSmall,
                        overflow = TextOverflow.MiddleEllipsis,
                        maxLines = 1,
                    )
                    // The sender name is elided to a single line.
                    Text(
                        text = receivedFromLabel(files.deviceName),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // The two actions, side by side.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Same action as tapping the card itself.
                SmallAction(open) { actions.open(files) }
                // Reusing the chosen secondary entry means the pill and the context menu always
                // offer the same action, whether that is Share or Show in folder.
                SmallAction(secondary.label, secondary.onClick)
            }
        }
        // The long-press menu is separate from the right-click menu and only offers Remove. It is
        // anchored inside the context-menu wrapper, so it opens over the card.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                text = { Text(remove, color = MaterialTheme.colorScheme.error) },
                onClick = { menuOpen = false; actions.remove(files) },
            )
        }
    }
}

/** A small, tonal pill action used in the received card's action row. */
@Composable
private fun SmallAction(label: String, onClick: () -> Unit) {
    FilledTonalButton(
        onClick = onClick,
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.primary,
        ),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
    ) { Text(label, style = MaterialTheme.typography.labelLarge) }
}
