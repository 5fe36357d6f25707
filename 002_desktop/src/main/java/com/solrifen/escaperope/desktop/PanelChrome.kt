/*
 * Supplies the desktop panel's scrollbars and draggable title bar to shared UI code through
 * DesktopChrome. Both scrollbar overloads wrap their state in a scrollbar adapter and draw it with
 * one padded, theme-tinted style, so plain and lazy lists look alike. The title bar uses the
 * WindowScope given at construction, because window dragging only works inside a window.
 */
package com.solrifen.escaperope.desktop

import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar as DesktopVerticalScrollbar
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowScope

import com.solrifen.escaperope.ui.components.DesktopChrome

/**
 * The desktop panel's chrome: a Compose-Desktop implementation of [DesktopChrome].
 */
class PanelChrome(private val window: WindowScope) : DesktopChrome {
    @Composable
    override fun VerticalScrollbar(state: ScrollState, modifier: Modifier) {
        // The padding keeps the thumb 2dp from the sides and 4dp from the ends of the track.
        DesktopVerticalScrollbar(
            rememberScrollbarAdapter(state),
            modifier.padding(horizontal = 2.dp, vertical = 4.dp),
            style = scrollbarStyle(),
        )
    }

    @Composable
    override fun VerticalScrollbar(state: LazyListState, modifier: Modifier) {
        // This matches the ScrollState overload, so lazy lists get the same look.
        DesktopVerticalScrollbar(
            rememberScrollbarAdapter(state),
            modifier.padding(horizontal = 2.dp, vertical = 4.dp),
            style = scrollbarStyle(),
        )
    }

    @Composable
    override fun TitleBar(content: @Composable () -> Unit) {
        // Dragging the title bar moves the panel window.
        window.WindowDraggableArea { content() }
    }

    /** The current scrollbar style, 6dp thick with rounded corners and tinted to the theme. */
    @Composable
    private fun scrollbarStyle(): ScrollbarStyle {
        // Copying the ambient style means only the four settings below change.
        val base = LocalScrollbarStyle.current
        // A 3dp radius is half the 6dp thickness, which fully rounds the thumb's ends, and the
        // thumb's opacity doubles from 0.25 to 0.5 on hover.
        return base.copy(
            thickness = 6.dp,
            shape = RoundedCornerShape(3.dp),
            unhoverColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f),
            hoverColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
        )
    }
}
