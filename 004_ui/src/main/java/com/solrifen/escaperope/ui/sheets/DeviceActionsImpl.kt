package com.solrifen.escaperope.ui.sheets

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.shared.app.EscapeRope

/**
 * The production [DeviceActions]: each action mutates the app's [EscapeRope]. [forget] stops
 * any mirroring aimed at the device before the trusted record is dropped.
 */
internal class DeviceActionsImpl(
    private val app: EscapeRope,
    private val id: DeviceId,
    /** Launches suspend actions. */
    private val launch: (suspend () -> Unit) -> Unit,
    /** Gates turning mirroring on: while false, enabling it is ignored. */
    private val readyToMirror: () -> Boolean,
    /** Fired after a [forget] completes. */
    private val onForgotten: () -> Unit,
) : DeviceActions {
    /** Turns mirroring off if it currently targets this device. */
    internal suspend fun stopMirroring() =
        app.settings.update { if (it.mirrorNotificationsTo == id) it.copy(mirrorNotificationsTo = null) else it }

    /**
     * verify and block also pass these actions, so that they can stop mirroring, unlike rename
     * and acceptAutomatically.
     */
    override fun verify(verified: Boolean) = launch { verifyDevice(app, this, id, verified) }
    override fun rename(nickname: String) = launch { renameDevice(app, id, nickname) }
    override fun acceptAutomatically(enabled: Boolean) =
        launch { setAcceptAutomatically(app, id, enabled) }
    override fun mirrorNotifications(enabled: Boolean) {
        // Only enabling is gated; disabling always goes through, so a device can be switched off
        // even while not ready.
        if (enabled && !readyToMirror()) return // not ready yet — don't turn mirroring on
        launch { setMirrorNotifications(app, id, enabled) }
    }
    override fun block(blocked: Boolean) = launch { setBlocked(app, this, id, blocked) }
    /**
     * Mirroring is cleared before the trust record goes, so no setting is left aimed at a
     * forgotten device; onForgotten runs only after both steps finish.
     */
    override fun forget() = launch {
        stopMirroring()
        app.trust.forget(id)
        onForgotten()
    }
}
