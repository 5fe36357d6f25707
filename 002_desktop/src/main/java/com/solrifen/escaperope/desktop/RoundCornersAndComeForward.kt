package com.solrifen.escaperope.desktop

import androidx.compose.ui.window.FrameWindowScope
import com.solrifen.escaperope.desktop.windows.roundCorners

/** Rounds the window's corners and brings it to the front. */
fun roundCornersAndComeForward(swingWindow: FrameWindowScope) {
    // Both steps act on the same native window; corners first so it appears already rounded.
    roundCorners(swingWindow.window.windowHandle)
    comeForward(swingWindow.window)
}
