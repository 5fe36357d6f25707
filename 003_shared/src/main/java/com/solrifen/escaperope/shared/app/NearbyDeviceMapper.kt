/*
 * Turns discovered peers into NearbyDevice entries whose shown name comes from rope.trust.present,
 * given the peer's id, advertised name and a fallback that is its platform string or
 * GENERIC_DEVICE when none is reported; the trusted list is accepted but not read.
 */
package com.solrifen.escaperope.shared.app

import com.solrifen.escaperope.core.discovery.DiscoveredDevice
import com.solrifen.escaperope.shared.trust.TrustedDevice

/**
 * Projects discovered peers with the remembered display names already applied.
 */
internal class NearbyDeviceMapper(private val rope: EscapeRope) {
    operator fun invoke(
        devices: List<DiscoveredDevice>,
        @Suppress("unused") trusted: List<TrustedDevice>,
    ): List<NearbyDevice> = devices.map { device ->
        val fallbackName = device.platform ?: EscapeRope.GENERIC_DEVICE
        NearbyDevice(
            id = device.id,
            platform = device.platform,
            shown = rope.trust.present(device.id, device.advertisedName, fallbackName),
        )
    }
}
