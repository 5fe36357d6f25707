package com.solrifen.escaperope.shared.settings

import com.solrifen.escaperope.core.protocol.DeviceId

/** User preferences. */
data class Settings(
    val deviceName: String? = null,
    val receiving: Boolean = true,
    val knownDevicesOnly: Boolean = false,
    val mirrorNotificationsTo: DeviceId? = null,
    val showReceivedOnHome: Boolean = true,
    val blackBackground: Boolean = false,
)
