package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.message.ControlMessage

/** True when both offers list the same items, in the same order, by kind, name, size and modification time. */
fun ControlMessage.Offer.sameItemsAs(other: ControlMessage.Offer): Boolean =
    items.size == other.items.size && items.indices.all { index ->
        val mine = items[index]
        // Indices line up because the sizes were checked first; an empty pair of lists counts as
        // the same.
        val theirs = other.items[index]
        mine.kind == theirs.kind &&
            mine.name == theirs.name &&
            mine.size == theirs.size &&
            mine.modifiedAt == theirs.modifiedAt
    }
