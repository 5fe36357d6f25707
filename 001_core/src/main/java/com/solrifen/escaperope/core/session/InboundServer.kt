package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.ItemKind

/** Does this offer reach the user? True when any item is not a Notification. */
internal fun ControlMessage.Offer.isForTheUser(): Boolean =
    items.any { it.kind != ItemKind.Notification }
