package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage

/**
 * Records how an inbound transfer ended: completed, failed or cancelled. A lost connection puts the record
 * back in progress with the bytes held, keeping the pause flags of an earlier in-progress record.
 */
internal suspend fun InboundLedger.ended(
    outcome: InboundOutcome,
    sender: DeviceId,
    offer: ControlMessage.Offer,
    heldBytes: Long,
) {
    // NotATransfer, Withdrawn and Declined leave the ledger untouched, so no record is written for
    // them.
    when (outcome) {
        InboundOutcome.Completed -> save(sender, offer, InboundRecord.State.Completed)
        InboundOutcome.ConnectionLost -> {
            // Only an in-progress record's pause flags carry over.
            val existing = store.find(sender, offer.transferId)
                ?.takeIf { it.state == InboundRecord.State.InProgress }
            // The record is always rewritten in progress with the current time and held bytes,
            // even when none existed before.
            put(
                InboundRecord(
                    sender, offer, InboundRecord.State.InProgress, nowMillis(),
                    heldBytes = heldBytes,
                    pausedHere = existing?.pausedHere ?: false,
                    pausedBySender = existing?.pausedBySender ?: false,
                    pausedSince = existing?.pausedSince,
                )
            )
        }
        is InboundOutcome.Failed -> save(sender, offer, InboundRecord.State.Failed(outcome.code))
        // A cancel by the peer drops the record.
        is InboundOutcome.Cancelled ->
            if (outcome.byPeer) delete(sender, offer.transferId) else save(sender, offer, InboundRecord.State.Cancelled)
        // These outcomes never reach the store; adding a case here changes what gets recorded.
        InboundOutcome.NotATransfer, InboundOutcome.Withdrawn, is InboundOutcome.Declined -> Unit
    }
}
