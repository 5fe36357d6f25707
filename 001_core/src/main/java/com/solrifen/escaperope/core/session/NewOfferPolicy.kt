package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.Peer
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.DeclineReason
import com.solrifen.escaperope.core.protocol.message.Hello

/**
 * Decides whether an offer from a peer is wanted.
 */
fun interface NewOfferPolicy {
    /** `null` wants it; anything else is the reason to decline with. */
    suspend fun decline(peer: Peer, peerHello: Hello, offer: ControlMessage.Offer): DeclineReason?
}
