package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.core.session.ReceiverSession
import com.solrifen.escaperope.core.session.ReceiverState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * From the single-slot receiver state, derive the one (sender, transferId) that is currently
 * being received, so the parked list can leave it out. Null when no incoming transfer is
 * actively being received.
 */
internal fun receivingPairs(
    states: Flow<ReceiverState>,
    session: ReceiverSession,
): Flow<Pair<DeviceId, TransferId>?> =
    states.map { state ->
        if (state is ReceiverState.Receiving) session.peer.deviceId to state.offer.transferId
        else null
    }
