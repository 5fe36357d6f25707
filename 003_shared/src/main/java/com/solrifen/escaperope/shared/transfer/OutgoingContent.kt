package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.protocol.message.OfferItem
import com.solrifen.escaperope.core.session.OutboundItem

/** Something to send that was not sitting on disk already. */
class OutgoingContent internal constructor(
    val item: OfferItem,
    val source: OutboundItem,
)
