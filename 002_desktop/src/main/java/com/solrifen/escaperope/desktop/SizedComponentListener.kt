package com.solrifen.escaperope.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Point
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/** Re-places the menu next to [at] whenever its size changes, within the usable screen. */
internal class SizedComponentListener(
    private val swingWindow: FrameWindowScope,
    private val at: Point,
) : ComponentAdapter() {
    /**
     * Placement uses the current size, so growth after first layout still keeps the menu on
     * screen.
     */
    override fun componentResized(event: ComponentEvent) =
        swingWindow.window.setLocation(
            menuPlacement(
                at = at,
                size = swingWindow.window.size,
                screen = usableScreen(at),
            ),
        )
}
