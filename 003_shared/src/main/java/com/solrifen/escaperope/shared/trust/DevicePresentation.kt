package com.solrifen.escaperope.shared.trust

/**
 * How a device should be shown in the UI: its display name, a short fingerprint, whether the
 * peer is known and verified, whether its name is also used by another device, and whether
 * sending to it needs confirmation.
 */
data class DevicePresentation(
    val name: String,
    val shortFingerprint: String,
    val isKnown: Boolean,
    val isVerified: Boolean,
    val nameUsedByAnotherDevice: Boolean,
    val needsSendConfirmation: Boolean,
)
