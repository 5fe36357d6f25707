/*
 * Forwards one device's auto-accept toggle to app.trust and returns whatever that suspending call
 * returns.
 */
package com.solrifen.escaperope.ui.sheets

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.shared.app.EscapeRope

internal suspend fun setAcceptAutomatically(app: EscapeRope, id: DeviceId, enabled: Boolean) =
    app.trust.setAcceptAutomatically(id, enabled)
