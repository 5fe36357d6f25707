package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.TransferId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits, for each list the source emits, whether the record for one sender and transfer is paused here. */
internal class PausedHereFlow(
    private val source: Flow<List<InboundRecord>>,
    private val sender: DeviceId,
    private val transferId: TransferId,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // The work runs in the caller's coroutine and emits once per source list, repeating the
        // value when it has not changed.
        source.collect(PausedHereMapCollector(collector, sender, transferId))
    }
}
