package com.solrifen.escaperope.shared.trust

import com.solrifen.escaperope.core.protocol.DeviceId

/**
 * Everything known about a device this installation is paired with — its authentication record
 * (public key, timestamps, verified/blocked flags) and its per-device preferences.
 */

// A trusted device, as a data class.
data class TrustedDevice(
    val id: DeviceId,
    val publicKeyHex: String,    // public key
    val givenName: String,       // the name it gave
    val nickname: String? = null, // nickname
    val firstSeen: Long,         // first seen
    val lastSeen: Long,          // last seen
    val verified: Boolean = false,  // whether verified
    val blocked: Boolean = false,   // whether blocked
    val confirmedForSending: Boolean = false,  // confirmed for sending
    /** Accept incoming files without confirmation prompts. */
    val acceptAutomatically: Boolean = false,  // accepts every file automatically
    /** Surface system notifications for this device's events. */
    val showNotifications: Boolean = false,    // receives notifications
    val platform: String? = null, // operating system name
) {
    /** The nickname if set, otherwise [givenName]. */
    val displayName: String get() = nickname ?: givenName
}
