package com.solrifen.escaperope.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Window chrome supplied per platform, so the common UI does not import
 * desktop-only composables directly.
 */
interface DesktopChrome {
    /**
     * Overload for content scrolled through a ScrollState, such as a verticalScroll column.
     */
    @Composable
    fun VerticalScrollbar(
        state: ScrollState,
        modifier: Modifier,
    )

    /**
     * Overload for lazy lists, which track position in a LazyListState.
     */
    @Composable
    fun VerticalScrollbar(
        state: LazyListState,
        modifier: Modifier,
    )

    /**
     * Renders [content] in the window title bar.
     */
    @Composable
    fun TitleBar(content: @Composable () -> Unit)
}
