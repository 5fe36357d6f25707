package com.solrifen.escaperope.shared.history

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.TransferId

/**
 * One transfer's record in the transfer history.
 */
data class HistoryEntry(
    val direction: Direction,
    val device: DeviceId,
    val transferId: TransferId,
    val deviceName: String,
    val items: List<HistoryItem>,
    val outcome: HistoryOutcome,
    val at: Long,
) {
    /**
     * Whether [other] records the same transfer (same direction, device and transfer id),
     * regardless of its outcome.
     */
    internal fun isSameTransferAs(other: HistoryEntry): Boolean =
        direction == other.direction
            && device == other.device
            && transferId == other.transferId
}
