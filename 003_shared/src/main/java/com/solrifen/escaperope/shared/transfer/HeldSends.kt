package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.protocol.message.ControlMessage

/**
 * Whether two offers describe the same files, item by item: same kind, name, size and
 * modification time, in the same order.
 */
internal fun ControlMessage.Offer.sameFilesAs(other: ControlMessage.Offer): Boolean =
    items.size == other.items.size && items.indices.all { index ->
        val mine = items[index]
        // The sizes were checked equal first, so indexing the other list cannot go out of range.
        val theirs = other.items[index]
        // Only these four fields are compared; any other field of an item does not affect the
        // result.
        mine.kind == theirs.kind &&
            mine.name == theirs.name &&
            mine.size == theirs.size &&
            mine.modifiedAt == theirs.modifiedAt
    }
