/*
 * A bottom sheet that lists history entries the caller supplies, with swipe-to-delete on each row
 * and a Clear-all action gated by a confirm dialog. The sheet holds no list of its own: removing
 * one entry or clearing them all only calls onRemove or onClear, so rows change when the caller
 * passes a new list. The only local state is a flag that the header Clear button sets and every
 * dialog exit resets.
 */
package com.solrifen.escaperope.ui.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solrifen.escaperope.shared.history.HistoryEntry
import com.solrifen.escaperope.ui.components.HistoryRow
import com.solrifen.escaperope.ui.components.RopeSheet
import com.solrifen.escaperope.ui.components.Scrolling
import com.solrifen.escaperope.ui.components.SwipeDeleteEntry
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.action_cancel
import com.solrifen.escaperope.ui.resources.history_clear
import com.solrifen.escaperope.ui.resources.history_clear_body
import com.solrifen.escaperope.ui.resources.history_clear_title
import com.solrifen.escaperope.ui.resources.history_empty
import com.solrifen.escaperope.ui.resources.history_title

import org.jetbrains.compose.resources.stringResource

/**
 * The history entries, presented in a bottom sheet.
 *
 * Each row can be removed on its own; the top Clear button wipes the lot,
 * gated by a confirm dialog.
 */
@Composable
internal fun HistorySheet(
    entries: List<HistoryEntry>,
    nowMillis: Long,
    onRemove: (HistoryEntry) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This flag survives recomposition but not leaving composition, so closing the sheet also
    // drops a pending confirm.
    var confirmingClear by remember { mutableStateOf(false) }

    // Confirming resets the flag before calling onClear, so the dialog closes even if the caller
    // leaves the list unchanged.
    if (confirmingClear) {
        // Tapping outside or pressing back goes through onDismissRequest, which acts like Cancel
        // and only clears the flag.
        AlertDialog(
            onDismissRequest = { confirmingClear = false },
            confirmButton = {
                TextButton(onClick = { confirmingClear = false; onClear() }) { Text(stringResource(Res.string.history_clear)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmingClear = false }) { Text(stringResource(Res.string.action_cancel)) }
            },
            title = { Text(stringResource(Res.string.history_clear_title)) },
            text = { Text(stringResource(Res.string.history_clear_body)) },
        )
    }

    RopeSheet(onDismiss = onDismiss) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 22.dp),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically,
        ) {
            Text(stringResource(Res.string.history_title), style = MaterialTheme.typography.headlineSmall)
            // The Clear button is hidden for an empty list, so the confirm dialog cannot be opened
            // from an empty sheet.
            if (entries.isNotEmpty()) {
                TextButton(onClick = { confirmingClear = true }) { Text(stringResource(Res.string.history_clear)) }
            }
        }

        // With no entries, a placeholder replaces the list, and navigationBarsPadding keeps it
        // above the system bar.
        if (entries.isEmpty()) {
            Text(
                stringResource(Res.string.history_empty),
                Modifier.navigationBarsPadding().padding(horizontal = 22.dp, vertical = 24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // The state lives only in the non-empty branch and is shared by Scrolling and the
            // LazyColumn, so both follow the same scroll position.
            val listState = rememberLazyListState()
            Scrolling(listState, Modifier.navigationBarsPadding()) {
                LazyColumn(
                    Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                    state = listState,
                ) {
                    // The key joins direction, device and transferId, so each row keeps its own
                    // swipe state when another row is removed; Compose requires these keys to be
                    // unique within the list.
                    items(entries, key = { "${it.direction}${it.device}${it.transferId}" }) { entry ->
                        SwipeDeleteEntry(
                            onDelete = { onRemove(entry) },
                        ) {
                            // Filled as the sheet is, so the Remove cue shows only once swiped.
                            Row(
                                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLow)
                                    .padding(top = 14.dp).padding(end = 22.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Weight 1f gives HistoryRow the full row width minus the end
                                // padding, and every row gets the same nowMillis from the caller.
                                HistoryRow(entry, nowMillis, Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }
}
