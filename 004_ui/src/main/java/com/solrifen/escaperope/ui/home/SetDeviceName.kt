/*
 * Saves a new device name in the app's settings.
 */
package com.solrifen.escaperope.ui.home

import com.solrifen.escaperope.shared.app.EscapeRope

internal suspend fun setDeviceName(app: EscapeRope, name: String) {
    // An empty name is stored as null; other fields keep their values.
    app.settings.update { it.copy(deviceName = name.ifEmpty { null }) }
}
