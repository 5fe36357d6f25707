/*
 * Writes each emitted list into rope.nearbyDevices, replacing the previous value rather than
 * merging with it.
 */
package com.solrifen.escaperope.shared.app

import kotlinx.coroutines.flow.FlowCollector

/** Publishes each mapped list to [EscapeRope.nearbyDevices]. */
internal class NearbyDevicesSink(private val rope: EscapeRope) : FlowCollector<List<NearbyDevice>> {
    override suspend fun emit(value: List<NearbyDevice>) {
        rope.nearbyDevices.value = value
    }
}
