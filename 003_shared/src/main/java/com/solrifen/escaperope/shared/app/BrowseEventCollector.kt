/*
 * Feeds each browse event collected from a flow straight into the device registry by passing it to
 * apply.
 */
package com.solrifen.escaperope.shared.app

import com.solrifen.escaperope.core.discovery.BrowseEvent
import com.solrifen.escaperope.core.discovery.DeviceRegistry
import kotlinx.coroutines.flow.FlowCollector

private class BrowseEventCollector(private val registry: DeviceRegistry) :
    FlowCollector<BrowseEvent> {
    override suspend fun emit(value: BrowseEvent) = registry.apply(value)
}
