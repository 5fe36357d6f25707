package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.TransferId

/**
 * Records are keyed by sender and transferId together, so the same transferId from two senders is
 * stored separately.
 */
interface InboundRecordStore {
    /** The saved record for [transferId] from [sender], or null if none. */
    suspend fun find(sender: DeviceId, transferId: TransferId): InboundRecord?

    /** Create or replace [record]. */
    suspend fun save(record: InboundRecord)

    /** Drop [transferId] from [sender]. */
    suspend fun remove(sender: DeviceId, transferId: TransferId)

    /** Every saved record. */
    suspend fun all(): List<InboundRecord>
}
