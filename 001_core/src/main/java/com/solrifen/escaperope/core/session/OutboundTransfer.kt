package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.message.ControlMessage
import kotlin.time.ComparableTimeMark
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * State of an outbound offer and its items while it is being sent.
 */
class OutboundTransfer internal constructor(
    val offer: ControlMessage.Offer,
    items: List<OutboundItem>,
) {
    /**
     * A copy, so later changes to the caller's list don't reach this transfer.
     */
    internal val items = items.toList()
    init {
        // Items pair with offer.items by index, so the counts must match.
        require(items.size == offer.items.size) { "one source per offered item" }
    }

    internal var acceptedBefore = false
    /**
     * Keyed by item index and byte offset.
     */
    internal val prefixHashes: MutableMap<Pair<Int, Long>, String> = HashMap()
    internal var bytesSent = 0L

    // Read from other coroutines than the one writing them.
    @Volatile internal var lastWrote: ComparableTimeMark? = null
    @Volatile internal var everythingSent = false

    internal val holding = MutableStateFlow(Holding(false, false, null, null))

    // A null flag keeps the current value.
    internal fun hold(now: ComparableTimeMark, byMe: Boolean? = null, byPeer: Boolean? = null) =
        holding.update { it.changed(now, byMe ?: it.byMe, byPeer ?: it.byPeer) }
}
