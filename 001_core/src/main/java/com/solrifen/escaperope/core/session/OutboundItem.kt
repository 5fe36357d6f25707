package com.solrifen.escaperope.core.session

/**
 * A single item of an outbound offer, as seen by the negotiation.
 */
interface OutboundItem {
    /** Whether the item is still the same as when it was offered. */
    suspend fun isUnchanged(): Boolean

    /** Opens the item's content starting at [offset]. */
    suspend fun open(offset: Long): ItemStream
}
