/*
 * Removes the given entry from the app's history by passing it to the history's remove call.
 */
package com.solrifen.escaperope.ui.home

import com.solrifen.escaperope.shared.app.EscapeRope
import com.solrifen.escaperope.shared.history.HistoryEntry

internal suspend fun removeHistoryEntry(app: EscapeRope, entry: HistoryEntry) {
    app.history.remove(entry)
}
