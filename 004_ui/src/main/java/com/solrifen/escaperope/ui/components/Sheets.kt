/*
 * Shows modal content as a bottom sheet, or as a width-capped dialog when LocalDesktopLayout is
 * true. Both paths give the content a SheetCloser. On the sheet path it animates the hide before
 * calling the given callback or onDismiss. On the dialog path it calls that callback at once.
 */
package com.solrifen.escaperope.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * Spacing for the sheet's top offset, the dialog's outer margin and the dialog's maximum width.
 */
private val TOP_GAP = 24.dp
private val DIALOG_MARGIN = 14.dp
private val DIALOG_WIDTH = 480.dp

// Sheet state that only moves between hidden and fully expanded.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun rememberFullSheetState(): SheetState = rememberBottomSheetState(
    SheetValue.Hidden,
    setOf(SheetValue.Hidden, SheetValue.Expanded),
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RopeSheet(
    onDismiss: () -> Unit,
    closeButton: Boolean = true,
    content: @Composable (SheetCloser) -> Unit,
) {
    // On desktop layouts the function returns here, so no sheet state or coroutine scope is
    // created.
    if (LocalDesktopLayout.current) {
        SheetDialog(onDismiss, closeButton, content)
        return
    }

    val sheetState = rememberFullSheetState()
    val scope = rememberCoroutineScope()
    // Read through rememberUpdatedState so the remembered closer always calls the newest onDismiss
    // without being rebuilt.
    val latestDismiss by rememberUpdatedState(onDismiss)

    // Keyed on the sheet state and scope, so content receives the same closer across
    // recompositions.
    val close = remember(sheetState, scope) {
        SheetCloser { then ->
            scope.launch { sheetState.hide() }.invokeOnCompletion {
                // Only unmount once the hide animation actually completed (not be cancelled by a
                // concurrent state change).
                if (!sheetState.isVisible) (then ?: latestDismiss)()
            }
        }
    }

    // Swipe-down or scrim taps call onDismiss directly, not through the closer, so no
    // explicit-callback override applies there.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = Modifier.statusBarsPadding().padding(top = TOP_GAP),
    ) { content(close) }
}

@Composable
private fun SheetDialog(
    onDismiss: () -> Unit,
    closeButton: Boolean,
    content: @Composable (SheetCloser) -> Unit,
) {
    val latestDismiss by rememberUpdatedState(onDismiss)
    // No animation to wait for, so the chosen callback runs immediately; calling it with a null
    // callback falls back to the latest onDismiss.
    val close = remember { SheetCloser { then -> (then ?: latestDismiss)() } }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .padding(DIALOG_MARGIN)
                .widthIn(max = DIALOG_WIDTH),
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            Box {
                // The 22dp top padding leaves room for the close button, which the Box overlays at
                // the top-end corner.
                Column(modifier = Modifier.padding(top = 22.dp)) { content(close) }
                if (closeButton) {
                    IconButton(
                        onClick = close::close,
                        modifier = Modifier.align(Alignment.TopEnd).padding(6.dp),
                        content = SheetSlots.closeIcon,
                    )
                }
            }
        }
    }
}
