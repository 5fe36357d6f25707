/*
 * Renders the bottom sheet that reports one transfer receipt, after nextReceipt picks which
 * receipt goes first, with text ahead of files. ReceiptSheet wraps the content in a RopeSheet and
 * turns the sheet handle into the close callback. ReceiptContent then chooses one of three layouts
 * by receipt type: received files with a thumbnail and action buttons, a sent summary, or received
 * text. The layouts share the private Title, Detail and DoneRow helpers. ReceiptActions supplies
 * the open, share, show-in-folder and thumbnail work, and its nullable share and show-in-folder
 * callbacks decide which buttons appear.
 */
package com.solrifen.escaperope.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solrifen.escaperope.ui.components.RopeSheet
import com.solrifen.escaperope.ui.components.inFolderLabel
import com.solrifen.escaperope.ui.components.showInFolderLabel
import com.solrifen.escaperope.ui.formatSize
import com.solrifen.escaperope.ui.icons.ropeCheck
import com.solrifen.escaperope.ui.icons.ropeDocument
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.action_done
import com.solrifen.escaperope.ui.resources.action_open
import com.solrifen.escaperope.ui.resources.action_share
import com.solrifen.escaperope.ui.resources.notification_received_from
import com.solrifen.escaperope.ui.resources.notification_sent_to
import com.solrifen.escaperope.ui.resources.notification_text_copied
import com.solrifen.escaperope.ui.resources.notification_text_received
import com.solrifen.escaperope.ui.theme.connectedClientColor
import org.jetbrains.compose.resources.stringResource

/**
 * Picks the receipt to show next: the first text receipt if there is one, otherwise the first
 * receipt, or null when the list is empty.
 */
fun nextReceipt(
    receipts: List<Receipt>,
): Receipt? = receipts.firstOrNull { it is Receipt.Text } ?: receipts.firstOrNull()

/**
 * Shows [receipt] in a bottom sheet; [onDone] is handed to the sheet, and the content's own
 * done actions close the sheet.
 */
@Composable
fun ReceiptSheet(
    receipt: Receipt,
    actions: ReceiptActions,
    onDone: () -> Unit,
) = RopeSheet(onDone, false) { sheet ->
    val close = remember(sheet) { ReceiptSheetClose(sheet) }
    // remember keyed on sheet builds a new close object only when the sheet handle changes.
    // navigationBarsPadding keeps the bottom buttons clear of the system navigation bar.
    ReceiptContent(receipt, actions, onDone = close, modifier = Modifier.navigationBarsPadding())
}

/** The receipt's body. [onDone] closes it. */
@Composable
fun ReceiptContent(
    receipt: Receipt,
    actions: ReceiptActions,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) = when (receipt) {
    is Receipt.Received -> ReceivedReceipt(receipt.files, actions, onDone, modifier)
    is Receipt.Sent -> SentReceipt(receipt, onDone, modifier)
    is Receipt.Text -> TextReceipt(receipt, onDone, modifier)
}

/**
 * Layout for received files, top to bottom: the done button, thumbnail, title, summary lines, the
 * open button, optional share and show-in-folder buttons, and a folder caption.
 */
@Composable
private fun ReceivedReceipt(
    files: ReceivedFiles,
    actions: ReceiptActions,
    onDone: () -> Unit,
    modifier: Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The done button is the only control in its row, so DoneRow pushes it to the end.
        DoneRow(onDone)

        Thumbnail(files, actions)

        Title(stringResource(Res.string.notification_received_from, files.deviceName))

        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Summary line joins the file description and formatted total size with a middle dot.
            Detail(files.what() + " · " + formatSize(files.bytes))
            // With a single file no name list is shown. With two or more names they are joined by
            // commas and cut at the end instead of in the middle, so the first names stay
            // readable.
            if (files.names.size > 1) {
                Detail(files.names.joinToString(", "), overflow = TextOverflow.Ellipsis)
            }
        }

        Column(
            modifier = Modifier.padding(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The lambda is wrapped in remember so the Button gets the same onClick instance
            // across recompositions until actions or files change.
            val open = remember(actions, files) { { actions.open(files) } }
            Button(
                onClick = open,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
            ) { Text(stringResource(Res.string.action_open)) }
            // Each button in this row has weight(1f). When both are present they split the width
            // evenly, and when only one is present it fills the row.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The share button exists only when actions.share is non-null.
                actions.share?.let { share ->
                    val onShare = remember(share, files) { { share(files) } }
                    FilledTonalButton(
                        onClick = onShare,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 52.dp),
                    ) { Text(stringResource(Res.string.action_share)) }
                }
                // The show-in-folder button needs both a non-null callback and exactly one file
                // name. With two files it stays hidden even when the callback is given.
                actions.showInDownloads
                    ?.takeIf { files.names.size == 1 }
                    ?.let { showInDownloads ->
                        val onShow = remember(showInDownloads, files) { { showInDownloads(files) } }
                        // Narrower horizontal padding plus a one-line ellipsis help the label fit
                        // when it shares the row with the share button.
                        FilledTonalButton(
                            onClick = onShow,
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 52.dp),
                            contentPadding = PaddingValues(horizontal = 12.dp),
                        ) { Text(showInFolderLabel(), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    }
            }
        }
        // The folder caption sits below the buttons in the smaller bodySmall style.
        Detail(inFolderLabel(), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Layout for sent files: a check badge, the recipient title, the summary, and one full-width done
 * button.
 */
@Composable
private fun SentReceipt(sent: Receipt.Sent, onDone: () -> Unit, modifier: Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(top = 8.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 56dp circle in connectedClientColor holds a white check icon. The icon has a null
        // content description, so accessibility services treat it as decorative.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(connectedClientColor),
            contentAlignment = Alignment.Center,
        ) {
            Icon(ropeCheck, null, Modifier.size(30.dp), Color.White)
        }
        Title(stringResource(Res.string.notification_sent_to, sent.deviceName))
        // This reads what as a property of the sent receipt, while the received layout calls
        // what() on its files.
        Detail("${sent.what} · ${formatSize(sent.bytes)}")
        Button(
            onClick = onDone,
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .heightIn(min = 52.dp),
        ) { Text(stringResource(Res.string.action_done)) }
    }
}

/**
 * Layout for received text, left-aligned. The title and the done button share a row instead of
 * using DoneRow.
 */
@Composable
private fun TextReceipt(text: Receipt.Text, onDone: () -> Unit, modifier: Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // weight(1f) gives the title only the width left beside the done button, and a single
            // line with ellipsis keeps that button from being pushed off screen.
            Text(
                stringResource(Res.string.notification_text_received, text.deviceName),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            TextButton(onClick = onDone) { Text(stringResource(Res.string.action_done)) }
        }
        // SelectionContainer lets the user select and copy parts of the received text.
        SelectionContainer {
            // heightIn(max = 320dp) with verticalScroll makes long text scroll inside the box
            // instead of stretching the sheet. Clip and background come before the scroll, so the
            // box stays still while the text moves. Padding comes after it, so the padding scrolls
            // with the text.
            Text(
                text.text,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 320.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // Fixed caption in muted small type under the text box.
        Text(
            stringResource(Res.string.notification_text_copied),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Full-width row holding a close button at its end. */
@Composable
private fun DoneRow(onDone: () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        TextButton(onClick = onDone) { Text(stringResource(Res.string.action_done)) }
    }
}

/**
 * Centered titleLarge text with no line limit, so a long device name wraps instead of being cut.
 */
@Composable
private fun Title(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
}

/**
 * The default MiddleEllipsis keeps the start and end of long text visible, for example a file
 * name's beginning and extension. Callers can override it, as the name list does.
 */
@Composable
private fun Detail(
    text: String,
    overflow: TextOverflow = TextOverflow.MiddleEllipsis,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
) {
    // Output is capped at two lines in the muted onSurfaceVariant color.
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        overflow = overflow,
        maxLines = 2,
        style = style,
    )
}

@Composable
private fun Thumbnail(files: ReceivedFiles, actions: ReceiptActions) {
    // The state starts at null and loads through actions.thumbnail. The load reruns only when
    // files.id changes, not when other fields or actions change.
    val picture by produceState<ImageBitmap?>(null, files.id) {
        value = actions.thumbnail(files)
    }
    Box(
        modifier = Modifier
            .size(88.dp)
            .clip(MaterialTheme.shapes.small),
        contentAlignment = Alignment.Center,
    ) {
        // The delegated state property cannot be smart-cast, so it is copied to a local before the
        // null check.
        val shown = picture
        if (shown != null) {
            // Crop fills the 88dp square, and the parent Box clips it to the small shape.
            Image(
                bitmap = shown,
                contentDescription = null,
                modifier = Modifier.size(88.dp),
                contentScale = ContentScale.Crop,
            )
        } else {
            // A document icon is shown while the thumbnail is still loading or when thumbnail
            // returned null.
            Icon(ropeDocument, null, Modifier.size(52.dp), MaterialTheme.colorScheme.primary)
        }
    }
}
