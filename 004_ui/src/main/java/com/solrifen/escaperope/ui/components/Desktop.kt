package com.solrifen.escaperope.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * Desktop-versions of default interactions.
 */

/** True when the app runs on a desktop window. */
val LocalDesktopLayout = staticCompositionLocalOf { false }

/** Desktop-only chrome such as scrollbars; null when none is provided. */
val LocalDesktopChrome = staticCompositionLocalOf<DesktopChrome?> { null }

/**
 * Draws a ring around the control while it holds keyboard focus, on desktop layouts only.
 */
@Composable
fun Modifier.focusRing(shape: Shape = MaterialTheme.shapes.large): Modifier {
    // Off desktop the modifier is returned unchanged, so no focus tracking or border is added.
    if (!LocalDesktopLayout.current) return this
    // Starts false, so no ring is drawn until a focus event arrives.
    var focused by remember { mutableStateOf(false) }
    val ring = MaterialTheme.colorScheme.primary
    return this
        .onFocusChanged { focused = it.isFocused }
        .then(if (focused) Modifier.border(2.dp, ring, shape) else Modifier)
}

/**
 * A dropdown that opens where the cursor right-clicked.
 */
@Composable
fun WithContextMenu(
    actions: List<MenuAction>,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Null means the menu is closed; a non-null value is the click point in the box's own pixels.
    var at by remember { mutableStateOf<Offset?>(null) }
    // Stays zero until the first layout pass; the offset math needs the box height.
    var size by remember { mutableStateOf(IntSize.Zero) }

    // The pointer handler outlives recompositions, so it reads the latest list through State.
    val shown by rememberUpdatedState(actions)

    Box(
        modifier
            .onSizeChanged { size = it }
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // An empty action list never sets the anchor, so no empty menu opens and
                        // the press passes through unconsumed.
                        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed
                            && shown.isNotEmpty()
                        ) {
                            // Consuming the press keeps children and parent handlers from also
                            // acting on the same right-click.
                            event.changes.forEach { it.consume() }
                            // Only the first pointer's position is kept as the menu anchor; the
                            // event's other changes are consumed but ignored.
                            at = event.changes.first().position
                        }
                    }
                }
            },
    ) {
        content()

        // DropdownMenu's offset is measured from the bottom of the box; subtract the box height
        // so the menu opens at the cursor.
        val anchor = at
        val density = LocalDensity.current
        val offset = if (anchor == null) DpOffset.Zero else with(density) {
            // With a 120px-high box and a click at y=30, the y offset is -90px, lifting the menu
            // from the bottom edge back up to the cursor.
            DpOffset(anchor.x.toDp(), (anchor.y - size.height).toDp())
        }
        // Dismissing or picking an item clears the anchor, which closes the menu.
        DropdownMenu(
            expanded = anchor != null,
            onDismissRequest = { at = null },
            offset = offset,
        ) {
            // Reads the current list directly, since this content recomposes with the latest
            // actions.
            actions.forEach { action ->
                DropdownMenuItem(
                    text = {
                        Text(
                            action.label,
                            color = if (action.destructive) MaterialTheme.colorScheme.error
                                    else MaterialTheme.colorScheme.onSurface,
                        )
                    },
                    onClick = {
                        at = null
                        action.onClick()
                    },
                )
            }
        }
    }
}

/**
 * Overlays the desktop chrome's vertical scrollbar, if there is one, on the right edge of [content].
 */
@Composable
fun Scrolling(
    state: ScrollState,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier) {
        content()
        // Drawn after content so the scrollbar sits on top; with no chrome provided nothing is
        // drawn.
        LocalDesktopChrome.current?.VerticalScrollbar(
            state,
            Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}

/** As above, for lazy lists. */
@Composable
fun Scrolling(
    state: LazyListState,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier) {
        content()
        // Same overlay order as the ScrollState version.
        LocalDesktopChrome.current?.VerticalScrollbar(
            state,
            Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}
