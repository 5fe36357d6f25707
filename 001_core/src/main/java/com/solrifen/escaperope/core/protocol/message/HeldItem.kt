/*
 * Describes an accepted item that is held whole (Done) or only partly, up to offset (Partial).
 */
package com.solrifen.escaperope.core.protocol.message

sealed interface HeldItem {
    val index: Int

    data class Done(override val index: Int) : HeldItem

    data class Partial(
        override val index: Int,
        val offset: Long,
        val prefixHash: String,
    ) : HeldItem
}
