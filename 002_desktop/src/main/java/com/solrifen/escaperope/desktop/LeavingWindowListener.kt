package com.solrifen.escaperope.desktop

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/** Dismisses the menu when it loses input focus. */
internal class LeavingWindowListener(private val onClose: () -> Unit) : WindowAdapter() {
    /**
     * Losing focus to any other window closes the menu, including clicks elsewhere on screen.
     */
    override fun windowLostFocus(event: WindowEvent) = onClose()
}
