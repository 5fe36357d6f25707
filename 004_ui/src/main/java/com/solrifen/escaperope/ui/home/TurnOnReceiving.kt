package com.solrifen.escaperope.ui.home

import com.solrifen.escaperope.shared.app.EscapeRope

/**
 * Copies the current settings and changes only receiving, so every other field keeps its value.
 */
internal suspend fun turnOnReceiving(app: EscapeRope) =
    app.settings.update { it.copy(receiving = true) }
