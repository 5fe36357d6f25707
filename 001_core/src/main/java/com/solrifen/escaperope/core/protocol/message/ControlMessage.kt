package com.solrifen.escaperope.core.protocol.message

/** The protocol's control messages. */
sealed interface ControlMessage {
    /** What is being offered. */
    data class Offer(
        val transferId: TransferId,
        val items: List<OfferItem>,
    ) : ControlMessage

    /** Which of the offered items the receiver holds — and how much of each. */
    data class Accept(val items: List<HeldItem>) : ControlMessage {
        /**
         * The checks this type cannot make alone.
         *
         * - the offered index is in range: an index that names no offered item is a lie;
         * - the offset is within the offer: a resume position beyond the item asks for bytes that cannot exist;
         * - the offset comes with a file: a byte offset into something that is not a byte sequence is nonsense.
         */
        fun violationAgainst(offer: Offer): String? =
            items
                .firstNotNullOfOrNull { held ->
                    val offered =
                        offer.items.getOrNull(held.index)
                            ?: return@firstNotNullOfOrNull "index out of range"
                    // Only a partial hold has an offset to check; a plain hold passes once its
                    // index is in range.
                    when {
                        held !is HeldItem.Partial -> null
                        // The kind is checked before the size, so a non-file item reports the kind
                        // problem whatever its offset.
                        offered.kind != ItemKind.File -> "offset for an item that is not a file"
                        // An offset equal to the size is allowed: it resumes at the end with no
                        // bytes left to send.
                        held.offset > offered.size -> "offset beyond the item's size"
                        else -> null
                    }
                }
    }

    /** The offer is declined for [reason]. */
    data class Decline(val reason: DeclineReason) : ControlMessage

    /** Item [index] starts; its bytes begin at [offset]. */
    data class Item(val index: Int, val offset: Long) : ControlMessage

    /** Item [index] is finished. */
    data class ItemDone(val index: Int) : ControlMessage

    data object Complete : ControlMessage

    data object Cancel : ControlMessage

    data object Pause : ControlMessage

    data object Resume : ControlMessage

    /** Something broke; [detail] optionally says what. */
    data class Error(val code: ErrorCode, val detail: String? = null) : ControlMessage

    /**
     * An empty companion gives other code a place to add extension functions on ControlMessage.
     */
    companion object
}
