/*
 * Empties the app's history by calling clear on its history object.
 */
package com.solrifen.escaperope.ui.home

import com.solrifen.escaperope.shared.app.EscapeRope

internal suspend fun clearHistory(app: EscapeRope) {
    app.history.clear()
}
