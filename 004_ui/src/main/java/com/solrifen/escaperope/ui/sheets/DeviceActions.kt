package com.solrifen.escaperope.ui.sheets

/**
 * Callbacks for the actions offered by the device sheets. This is a UI
 * contract — no persistence or platform APIs here.
 */
public interface DeviceActions {
    /**
     * Takes a flag instead of two methods, so the same call both sets and clears the state.
     */
    public fun verify(verified: Boolean)
    public fun rename(nickname: String)
    public fun acceptAutomatically(enabled: Boolean)
    public fun mirrorNotifications(enabled: Boolean)
    public fun block(blocked: Boolean)
    /**
     * Has no argument and cannot be undone through this interface.
     */
    public fun forget()
}
