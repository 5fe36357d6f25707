/*
 * Asks the app to look for devices; the search itself runs there.
 */
package com.solrifen.escaperope.ui.home

import com.solrifen.escaperope.shared.app.EscapeRope

internal suspend fun lookForDevices(app: EscapeRope) {
    app.lookForDevices()
}
