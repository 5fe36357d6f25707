/*
 * Stores the setting through a copy that changes only blackBackground.
 */
package com.solrifen.escaperope.ui.home

import com.solrifen.escaperope.shared.app.EscapeRope

internal suspend fun setBlackBackground(app: EscapeRope, on: Boolean) =
    app.settings.update { it.copy(blackBackground = on) }
