/*
 * Removes the given focus-loss and resize listeners from the menu window on dispose, so they stop
 * closing or re-placing it after the effect ends.
 */
package com.solrifen.escaperope.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

internal class TrayMenuWindowDisposable(
    private val swingWindow: FrameWindowScope,
    private val leaving: LeavingWindowListener,
    private val sized: SizedComponentListener,
) : DisposableEffectResult {
    override fun dispose() {
        swingWindow.window.removeWindowFocusListener(leaving)
        swingWindow.window.removeComponentListener(sized)
    }
}
