/*
 * Renders transfer cards and history rows. TransferCard and WaitingTransferCard each turn their
 * model into a title, a subtitle, a state line, a progress fraction and a Hold button, then pass
 * these to the private TransferFrame, which draws the shared card. Button taps call the model's
 * pause, resume and cancel directly, except that WaitingTransferCard first asks for confirmation
 * before cancelling. HistoryRow shows a finished entry whose summary is computed in a coroutine,
 * and its age measured against a time the caller supplies.
 */
package com.solrifen.escaperope.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.solrifen.escaperope.shared.app.ActiveTransfer
import com.solrifen.escaperope.shared.app.WaitingTransfer
import com.solrifen.escaperope.shared.history.Direction
import com.solrifen.escaperope.shared.history.HistoryEntry
import com.solrifen.escaperope.ui.TimeAgo
import com.solrifen.escaperope.ui.deviceNameOrUnknown
import com.solrifen.escaperope.ui.formatSize
import com.solrifen.escaperope.ui.fraction
import com.solrifen.escaperope.ui.home.Hold
import com.solrifen.escaperope.ui.home.label
import com.solrifen.escaperope.ui.icons.ropeDocument
import com.solrifen.escaperope.ui.icons.ropeReceived
import com.solrifen.escaperope.ui.icons.ropeText
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.action_cancel
import com.solrifen.escaperope.ui.resources.action_pause
import com.solrifen.escaperope.ui.resources.action_resume
import com.solrifen.escaperope.ui.resources.transfer_awaited
import com.solrifen.escaperope.ui.resources.transfer_awaited_paused
import com.solrifen.escaperope.ui.resources.transfer_awaited_paused_by
import com.solrifen.escaperope.ui.resources.transfer_cancel_waiting_body
import com.solrifen.escaperope.ui.resources.transfer_cancel_waiting_confirm
import com.solrifen.escaperope.ui.resources.transfer_cancel_waiting_title
import com.solrifen.escaperope.ui.resources.transfer_from
import com.solrifen.escaperope.ui.resources.transfer_keep_waiting
import com.solrifen.escaperope.ui.resources.transfer_to
import com.solrifen.escaperope.ui.summary
import com.solrifen.escaperope.ui.text
import com.solrifen.escaperope.ui.what

import org.jetbrains.compose.resources.stringResource

/** A transfer moving now: what, with whom, how far, and Pause/Resume and Cancel. */
@Composable
fun TransferCard(transfer: ActiveTransfer, modifier: Modifier = Modifier) {
    // Copied to a local so the is-checks below can smart cast it.
    val status = transfer.status
    val name = deviceNameOrUnknown(transfer.deviceName)
    // Only a pause made on this side counts; when the peer paused, the button still shows Pause,
    // and tapping it calls pause.
    val pausedByMe = status is ActiveTransfer.Status.Paused && status.byMe
    TransferFrame(
        icon = if (transfer.incoming) ropeReceived else ropeDocument,
        title = transfer.offer.what(),
        subtitle = stringResource(if (transfer.incoming) Res.string.transfer_from else Res.string.transfer_to, name),
        state = if (status is ActiveTransfer.Status.Moving) "${formatSize(status.bytes)} / ${formatSize(status.total)}"
        else status.label(name),
        fraction = (status as? ActiveTransfer.Status.Moving)?.fraction ?: (status as? ActiveTransfer.Status.Paused)?.fraction,
        hold = Hold(pausedByMe) { if (pausedByMe) transfer.resume() else transfer.pause() },
        onCancel = transfer::cancel,
        modifier = modifier,
    )
}

/** An incoming transfer held part-way, waiting on its sender; cancelling it asks first. */
@Composable
fun WaitingTransferCard(transfer: WaitingTransfer, modifier: Modifier = Modifier) {
    val name = deviceNameOrUnknown(transfer.deviceName)
    // Whether the cancel dialog is showing is kept with this card's composition.
    var confirmingCancel by remember { mutableStateOf(false) }
    // Null while simply waiting; otherwise byMe says which side paused.
    val paused = transfer.paused
    TransferFrame(
        icon = ropeReceived,
        title = transfer.offer.what(),
        subtitle = stringResource(Res.string.transfer_from, name),
        state = when {
            paused == null -> stringResource(Res.string.transfer_awaited, name)
            paused.byMe -> stringResource(Res.string.transfer_awaited_paused)
            else -> stringResource(Res.string.transfer_awaited_paused_by, name)
        },
        fraction = fraction(transfer.heldBytes, transfer.totalBytes),
        hold = Hold(paused?.byMe == true) { if (paused?.byMe == true) transfer.resume() else transfer.pause() },
        onCancel = { confirmingCancel = true },
        modifier = modifier,
    )
    if (confirmingCancel) {
        // Either button hides the dialog; only confirm also cancels the transfer.
        AlertDialog(
            onDismissRequest = { confirmingCancel = false },
            confirmButton = {
                TextButton(onClick = { confirmingCancel = false; transfer.cancel() }) {
                    Text(stringResource(Res.string.transfer_cancel_waiting_confirm), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmingCancel = false }) { Text(stringResource(Res.string.transfer_keep_waiting)) }
            },
            title = { Text(stringResource(Res.string.transfer_cancel_waiting_title)) },
            text = { Text(stringResource(Res.string.transfer_cancel_waiting_body, name)) },
        )
    }
}

/** The card both transfer kinds share; [hold] is its Pause or Resume button. */
@Composable
private fun TransferFrame(
    icon: ImageVector,
    title: String,
    subtitle: String,
    state: String,
    fraction: Float?,
    hold: Hold,
    onCancel: () -> Unit,
    modifier: Modifier,
) {
    // Start padding is 16 dp and end padding 8 dp; the header row and progress bar add 8 dp back
    // at the end so they also reach 16 dp, while the buttons sit closer to the edge.
    Column(
        modifier.fillMaxWidth().clip(MaterialTheme.shapes.large).background(cardColor)
            .padding(start = 16.dp, top = 16.dp, end = 8.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.padding(end = 8.dp), Arrangement.spacedBy(14.dp), Alignment.CenterVertically) {
            IconBadge(icon, size = 40.dp)
            Column(Modifier.weight(1f)) {
                // MiddleEllipsis keeps both the start and the end of a long title.
                Text(title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.MiddleEllipsis)
                // Subtitle and state share one line, joined by a middle dot and cut at the end
                // when too long.
                Text(
                    "$subtitle · $state",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The bar takes the fraction as a lambda; with no fraction the bar is left out.
        fraction?.let { LinearProgressIndicator({ it }, Modifier.fillMaxWidth().padding(end = 8.dp)) }
        // The buttons sit at the end of the card; the hold button reads Resume when hold.paused is
        // true, otherwise Pause.
        Row(Modifier.align(Alignment.End)) {
            TextButton(onClick = hold.onClick) {
                Text(stringResource(if (hold.paused) Res.string.action_resume else Res.string.action_pause))
            }
            TextButton(onClick = onCancel) { Text(stringResource(Res.string.action_cancel)) }
        }
    }
}

/** One finished transfer: how it ended, with whom, what it carried, and how long ago. */
@Composable
fun HistoryRow(entry: HistoryEntry, nowMillis: Long, modifier: Modifier = Modifier) {
    // The summary starts empty and is filled in by produceState's coroutine; keyed on entry, it
    // recomputes when a row is given a different entry.
    val summary by produceState("", entry) { value = entry.summary() }
    Row(modifier.fillMaxWidth().padding(vertical = 10.dp), Arrangement.spacedBy(17.dp), Alignment.CenterVertically) {
        IconBadge(
            when {
                entry.items.all { it.isText } -> ropeText
                entry.direction == Direction.Received -> ropeReceived
                else -> ropeDocument
            },
        )
        Column(Modifier.weight(1f)) {
            Text(summary, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                TimeAgo.between(entry.at, nowMillis).text(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
