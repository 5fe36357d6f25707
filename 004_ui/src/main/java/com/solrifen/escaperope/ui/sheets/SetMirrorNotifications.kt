/*
 * Sets or clears the single device that notifications mirror to by rewriting a copy of the
 * settings.
 */
package com.solrifen.escaperope.ui.sheets

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.shared.app.EscapeRope

internal suspend fun setMirrorNotifications(app: EscapeRope, id: DeviceId, enabled: Boolean) =
    app.settings.update {
        // Only one target is held: enabling for B replaces A, and disabling for any id clears the
        // target even if another device held it.
        it.copy(mirrorNotificationsTo = if (enabled) id else null)
    }
