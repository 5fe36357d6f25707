package com.solrifen.escaperope.ui.home

import com.solrifen.escaperope.shared.app.EscapeRope

/**
 * Suspending; callers run it through launch, as the settings sheet does.
 */
internal suspend fun setShowReceivedOnHome(app: EscapeRope, on: Boolean) {
    // Changes only showReceivedOnHome; the copy keeps every other field as it was.
    app.settings.update { it.copy(showReceivedOnHome = on) }
}
