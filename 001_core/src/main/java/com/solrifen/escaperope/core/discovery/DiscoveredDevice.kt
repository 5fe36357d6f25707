package com.solrifen.escaperope.core.discovery

import com.solrifen.escaperope.core.protocol.DeviceId

/**
 * A discovered device, with every endpoint it was seen at.
 */
data class DiscoveredDevice(
    val id: DeviceId,
    val advertisedName: String,
    /** The `p` platform badge; `null` when absent. */
    val platform: String?,
    /** Every address this device answered from. */
    val candidates: List<Endpoint>,
)
