package com.solrifen.escaperope.shared.app

import com.solrifen.escaperope.core.discovery.DeviceRegistry
import com.solrifen.escaperope.core.discovery.DiscoveredDevice
import com.solrifen.escaperope.core.protocol.DeviceId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/**
 * Suspends until the registry lists the device with [id] and returns that device list.
 */
private class CandidatesScan(private val registry: DeviceRegistry, private val id: DeviceId) {
    /**
     * Suspends without limit if the device never appears; scope is unused and cancellation comes
     * from the caller.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<DiscoveredDevice> =
        registry.devices.first(CandidateMatch(id))
}
