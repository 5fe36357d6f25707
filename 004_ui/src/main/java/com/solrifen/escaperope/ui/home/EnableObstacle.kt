package com.solrifen.escaperope.ui.home

import com.solrifen.escaperope.shared.app.EscapeRope

/**
 * Copies the current settings and changes only useObstacle, so every other field keeps its value.
 */
private suspend fun enableObstacle(app: EscapeRope) =
    app.settings.update { it.copy(useObstacle = true) }
