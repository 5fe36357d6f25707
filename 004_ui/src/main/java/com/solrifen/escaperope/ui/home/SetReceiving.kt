package com.solrifen.escaperope.ui.home

import com.solrifen.escaperope.shared.app.EscapeRope

/**
 * Suspends until the settings update returns; call from a coroutine.
 */
internal suspend fun setReceiving(app: EscapeRope, on: Boolean) {
    // Changes only receiving; the copy keeps every other field as it was.
    app.settings.update { it.copy(receiving = on) }
}
