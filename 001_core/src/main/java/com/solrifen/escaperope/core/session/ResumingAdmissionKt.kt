@file:JvmName("ResumingAdmissionKt")

package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.message.OfferItem

/**
 * True when both items refer to the same file: a file with the same name and size and an
 * identical, known last-modified time.
 */
internal fun OfferItem.isSameFileAs(other: OfferItem): Boolean =
	kind == ItemKind.File && other.kind == ItemKind.File &&
		name == other.name && size == other.size &&
		modifiedAt != null && modifiedAt == other.modifiedAt
