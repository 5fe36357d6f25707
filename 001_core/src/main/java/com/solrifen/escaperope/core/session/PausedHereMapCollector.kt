package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.TransferId
import kotlinx.coroutines.flow.FlowCollector

// Maps each list of records to whether the matching record is paused here.
internal class PausedHereMapCollector(
    private val collector: FlowCollector<Boolean>,
    private val sender: DeviceId,
    private val transferId: TransferId,
) : FlowCollector<List<InboundRecord>> {
    override suspend fun emit(value: List<InboundRecord>) {
        // With no matching record this emits false, so a missing record reads as not paused.
        collector.emit(value.any { it.sender == sender && it.transferId == transferId && it.pausedHere })
    }
}
