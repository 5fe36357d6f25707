package com.solrifen.escaperope.core.session

/** What we remember about a known device, with its per-device settings. */
data class KnownDevice(
    val name: String,
    val verified: Boolean = false,
    val blocked: Boolean = false,
    val acceptAutomatically: Boolean = false,
    val showNotifications: Boolean = false,
)
