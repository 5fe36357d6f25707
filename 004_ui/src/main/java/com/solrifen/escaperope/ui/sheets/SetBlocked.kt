/*
 * Stores a device's blocked flag through app.trust, then stops mirroring when the device is being
 * blocked.
 */
package com.solrifen.escaperope.ui.sheets

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.shared.app.EscapeRope

internal suspend fun setBlocked(app: EscapeRope, deviceActions: DeviceActionsImpl, id: DeviceId, blocked: Boolean) {
    app.trust.setBlocked(id, blocked)
    // Stopping runs only after setBlocked returns; unblocking leaves mirroring as it is.
    if (blocked) deviceActions.stopMirroring()

}
