package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.Peer
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.Hello

/** Decides whether an incoming Offer gets an open channel or a terminal answer. */
interface Admission {
    /**
     * Returns the decision for [offer] from [peer].
     */
    suspend fun decide(
        peer: Peer,
        peerHello: Hello,
        offer: ControlMessage.Offer,
    ): Decision

    /**
     * Called when admission did not produce an admitted session, with the [outcome] of
     * the channel. Does nothing by default.
     */
    suspend fun withdrawn(peer: Peer, offer: ControlMessage.Offer, outcome: InboundOutcome) = Unit
}
