package com.solrifen.escaperope.ui.sheets

import com.solrifen.escaperope.ui.components.SheetCloser

/** Decorates [actions] so [forget] goes through [sheet]'s [close]-with-continuation. */
internal class ForgetAfterClosing(
    private val actions: DeviceActions,
    private val sheet: SheetCloser,
) : DeviceActions {
    /**
     * Every action except forget passes straight through unchanged.
     */
    override fun verify(verified: Boolean) = actions.verify(verified)
    override fun rename(nickname: String) = actions.rename(nickname)
    override fun acceptAutomatically(enabled: Boolean) = actions.acceptAutomatically(enabled)
    override fun mirrorNotifications(enabled: Boolean) = actions.mirrorNotifications(enabled)
    override fun block(blocked: Boolean) = actions.block(blocked)

    /**
     * The sheet closes before the device is forgotten, so it never shows a device that no longer
     * exists.
     */
    override fun forget() {
        // Close the sheet first, and only then forget the device.
        sheet.close { actions.forget() }
    }
}
