/*
 * Shows a list whose rows fade and expand in, and fade and shrink out, keyed by the caller's key
 * function. A remembered ShownItems holder is updated with the current items on each
 * recomposition, and each entry it returns is drawn inside AnimatedVisibility driven by that
 * entry's visibility state.
 */
package com.solrifen.escaperope.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Enter and exit transitions for list rows: fade combined with vertical expand/shrink.
 */
val listEnter: EnterTransition = fadeIn() + expandVertically()
val listExit: ExitTransition = fadeOut() + shrinkVertically()

@Composable
fun <T> AnimatedItems(
    items: List<T>,
    key: (T) -> Any,
    spacing: Dp = 0.dp,
    content: @Composable (T) -> Unit
) {
    // remember keeps one holder across recompositions, so entry state persists between frames.
    val shown = remember { ShownItems<T>() }
    shown.update(items, key).forEach { entry ->
        androidx.compose.runtime.key(entry.key) {
            AnimatedVisibility(
                visibleState = entry.visibility,
                enter = listEnter,
                exit = listExit
            ) {
                // Spacing is top padding inside the animated region, so the gap grows and shrinks
                // with its row.
                Box(modifier = Modifier.padding(top = spacing)) {
                    content(entry.item)
                }
            }
        }
    }
}
