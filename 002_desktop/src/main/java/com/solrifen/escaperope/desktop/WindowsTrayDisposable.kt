package com.solrifen.escaperope.desktop

import androidx.compose.runtime.DisposableEffectResult

// Removes the tray icon when the tray leaves composition.
internal class WindowsTrayDisposable(private val tray: WindowsTrayIcon) : DisposableEffectResult {
    /**
     * Without this the icon stays in the notification area after the tray leaves composition.
     */
    override fun dispose() = tray.remove()
}
