package com.solrifen.escaperope.shared.app

import com.solrifen.escaperope.core.discovery.DiscoveredDevice
import com.solrifen.escaperope.core.protocol.DeviceId

/** True once the snapshot holds the device with [id]. */
internal class CandidateMatch(private val id: DeviceId) : suspend (List<DiscoveredDevice>) -> Boolean {
    /**
     * Matches by id alone; a snapshot with no devices never matches.
     */
    override suspend fun invoke(snapshot: List<DiscoveredDevice>) = snapshot.any { it.id == id }
}
