/*
 * Forwards a device nickname change to app.trust, suspending until it finishes and returning its
 * result.
 */
package com.solrifen.escaperope.ui.sheets

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.shared.app.EscapeRope

internal suspend fun renameDevice(app: EscapeRope, id: DeviceId, nickname: String) =
    app.trust.rename(id, nickname)
