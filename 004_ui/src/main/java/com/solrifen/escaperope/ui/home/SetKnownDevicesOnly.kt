package com.solrifen.escaperope.ui.home

import com.solrifen.escaperope.shared.app.EscapeRope

/**
 * Suspends until the settings update returns; call from a coroutine.
 */
internal suspend fun setKnownDevicesOnly(app: EscapeRope, on: Boolean) {
    // Changes only knownDevicesOnly; the copy keeps every other field as it was.
    app.settings.update { it.copy(knownDevicesOnly = on) }
}
