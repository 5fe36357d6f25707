/*
 * Supplies building blocks for settings-style lists. GroupedSection stacks rows on one clipped
 * card with dividers between them. GroupRow gives every row the same minimum height and padding,
 * and SwitchRow and ValueRow are built on it. NameDialog and SwipeDeleteEntry handle renaming and
 * swipe removal, each keeping its own Compose state.
 */
package com.solrifen.escaperope.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.action_remove
import com.solrifen.escaperope.ui.resources.dialog_cancel
import com.solrifen.escaperope.ui.resources.dialog_save

import org.jetbrains.compose.resources.stringResource

/** A [SectionLabel] with a text action at its end, such as "All" or "Clear". */
@Composable
fun SectionHeader(title: String, actionLabel: String, onAction: () -> Unit) {
    // SpaceBetween pushes the label to the start and the button to the end.
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        // The 4 dp start inset matches the one GroupedSection gives its header, so labels line up.
        SectionLabel(title, Modifier.padding(start = 4.dp))
        TextButton(onClick = onAction) { Text(actionLabel) }
    }
}

/** Rows on one rounded card, split by dividers, under an optional [header] and over an optional [footer]. */
@Composable
fun GroupedSection(
    header: String? = null,
    footer: String? = null,
    rows: List<@Composable () -> Unit>,
) {
    // Header, card and footer are 6 dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        header?.let { SectionLabel(it, Modifier.padding(start = 4.dp)) }
        // Clipping before the background makes the card colour follow the large rounded shape.
        Column(Modifier.fillMaxWidth().clip(MaterialTheme.shapes.large).background(cardColor)) {
            rows.forEachIndexed { index, row ->
                if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                row()
            }
        }
        // The footer is shown only when given, with the same 4 dp inset as the header.
        footer?.let {
            Text(
                it,
                Modifier.padding(horizontal = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** One row of a [GroupedSection], padded as the others. */
@Composable
fun GroupRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // The caller's modifier comes first, so a clickable passed in covers the whole padded row; the
    // 52 dp minimum keeps short rows the same height.
    Row(
        modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 10.dp),
        Arrangement.spacedBy(12.dp),
        Alignment.CenterVertically,
        content,
    )
}

/** A row with a switch; the whole row toggles it. */
@Composable
fun SwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    // Clicking anywhere in the row sends !checked; the Switch reports its own taps through the
    // same callback, and enabled false turns off both.
    GroupRow(Modifier.clickable(enabled) { onCheckedChange(!checked) }) {
        // Weight 1f lets the title take the free width, pushing the switch to the end.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked, onCheckedChange, enabled = enabled)
    }
}

/** A row showing [title] and its [value]; clicking it changes the value. */
@Composable
fun ValueRow(title: String, value: String, onClick: () -> Unit) {
    // The whole row is the click target.
    GroupRow(Modifier.clickable(onClick = onClick)) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        // The value takes the remaining width, aligned to the end, and stays on one line with an
        // ellipsis, so a long value never wraps the row.
        Text(
            value,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Asks for a name, starting from [initial]; [onConfirm] gets the text as typed. */
@Composable
fun NameDialog(
    title: String,
    initial: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // rememberSaveable keeps typed text across recreation; initial only seeds the field the first
    // time, so a later initial is not picked up while the dialog stays shown.
    var name by rememberSaveable { mutableStateOf(initial) }
    // Save passes the text as typed, with no trimming or empty check; closing the dialog is left
    // to the caller through onDismiss or its own state.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(name) }) { Text(stringResource(Res.string.dialog_save)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.dialog_cancel)) } },
        title = { Text(title) },
        text = { OutlinedTextField(name, { name = it }, singleLine = true) },
    )
}

/** [content] that is removed by swiping it from end to start, over a "Remove" cue. */
@Composable
fun SwipeDeleteEntry(onDelete: () -> Unit, content: @Composable () -> Unit) {
    // The swipe state is remembered at this point in the composition, not keyed to any entry.
    val state = rememberSwipeToDismissBoxState()
    // Runs when the row comes to rest; only a finished end-to-start swipe deletes.
    LaunchedEffect(state.currentValue) {
        if (state.currentValue == SwipeToDismissBoxValue.EndToStart) onDelete()
    }
    // Start-to-end swiping is turned off, so EndToStart is the only dismissed value that can
    // occur.
    SwipeToDismissBox(
        state = state,
        backgroundContent = {
            Box(
                Modifier.fillMaxSize().clip(MaterialTheme.shapes.large)
                    .background(MaterialTheme.colorScheme.error).padding(horizontal = 22.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Text(
                    stringResource(Res.string.action_remove),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onError,
                )
            }
        },
        enableDismissFromStartToEnd = false,
    ) { content() }
}
