package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.TransferId

/** Storage for everything a peer sends. */
interface InboundStorage {
    /**
     * A fresh [InboundTransfer] for [offer] from [sender]. [resume] is `false` for an Offer and
     * `true` for a ResumeRequest, where parts were left for exactly this transfer.
     */
    suspend fun open(sender: DeviceId, offer: ControlMessage.Offer, resume: Boolean): InboundTransfer

    /** Drop all staged data for [transferId] from [sender]. */
    suspend fun discard(sender: DeviceId, transferId: TransferId)

    /** Drop partial parts for transfers not in [inProgress]. */
    suspend fun deleteOrphans(inProgress: Set<Pair<DeviceId, TransferId>>)

    /** The parts of [transferId] from [sender] already staged, as (`itemIndex` -> `partBytes`). */
    suspend fun partials(sender: DeviceId, transferId: TransferId): Map<Int, Long>

    /** Whether there is room for [offer]; by default always true. */
    suspend fun hasRoomFor(sender: DeviceId, offer: ControlMessage.Offer): Boolean = true

    /** Move [from]'s item [fromIndex] to [to]'s item [toIndex]. */
    suspend fun movePartial(sender: DeviceId, from: TransferId, fromIndex: Int, to: TransferId, toIndex: Int)
}
