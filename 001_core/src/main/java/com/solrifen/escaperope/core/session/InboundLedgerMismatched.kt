package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.message.ErrorCode

/**
 * Fails an in-progress record with [ErrorCode.InvalidMessage] and drops its held byte count.
 * Returns false, changing nothing, when the record is not in progress.
 */
internal suspend fun InboundLedger.mismatched(record: InboundRecord): Boolean {
    // Completed, failed or cancelled records are left as they are, so a late mismatch cannot
    // overwrite their outcome.
    if (record.state !is InboundRecord.State.InProgress) return false
    put(
        record.copy(
            state = InboundRecord.State.Failed(ErrorCode.InvalidMessage),
            lastActivity = nowMillis(),
            heldBytes = 0,
        )
    )
    return true
}
