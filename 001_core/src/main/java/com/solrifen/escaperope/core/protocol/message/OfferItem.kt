package com.solrifen.escaperope.core.protocol.message

/** Metadata of one offered item. */
data class OfferItem(
    val kind: ItemKind,
    val size: Long,
    val name: String? = null,
    val modifiedAt: Long? = null,
    val mediaType: String? = null,
)
