package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.TransferId
import kotlinx.coroutines.flow.Flow

/** Whether the record for [sender] and [transferId] is paused here, for each change of the records. */
internal fun InboundLedger.pausedHere(sender: DeviceId, transferId: TransferId): Flow<Boolean> =
    PausedHereFlow(records, sender, transferId)
