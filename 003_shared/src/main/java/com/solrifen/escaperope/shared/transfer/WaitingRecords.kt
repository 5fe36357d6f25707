package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.core.session.InboundRecord
import com.solrifen.escaperope.core.session.isForTheUser

/**
 * The loadable incoming transfers to surface, newest first. A record qualifies when it is:
 *   - [InboundRecord.State.InProgress].
 *   - For THIS user ([isForTheUser]).
 *   - Partial OR paused — a paused transfer shows even with zero held bytes.
 *   - Not the transfer the single-slot ReceiverSession is live on, so it can't be drawn twice.
 */
internal fun waitingRecords(
    records: List<InboundRecord>,
    receiving: Set<Pair<DeviceId, TransferId>>,
): List<InboundRecord> =
    records
        .filter {
            // All four tests must hold; a pair found in receiving is dropped even when partial or
            // paused, since the live ReceiverSession already shows it. An empty receiving set
            // excludes nothing.
            it.state == InboundRecord.State.InProgress &&
                it.offer.isForTheUser() &&
                (it.heldBytes > 0L || it.isPaused) &&
                (it.sender to it.transferId) !in receiving
        }
        .sortedByDescending { it.lastActivity }
