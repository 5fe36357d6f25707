/*
 * Marks a device verified or unverified through app.trust; removing verification also stops
 * mirroring.
 */
package com.solrifen.escaperope.ui.sheets

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.shared.app.EscapeRope

internal suspend fun verifyDevice(app: EscapeRope, deviceActions: DeviceActionsImpl, id: DeviceId, verified: Boolean) {
    if (verified) app.trust.markVerified(id)
    else {
        // Mirroring stops only on this branch, after unverify returns; the verified branch leaves
        // mirroring untouched here.
        app.trust.unverify(id)
        deviceActions.stopMirroring()
    }
}
