package com.solrifen.escaperope.shared.app

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.session.Candidate
import com.solrifen.escaperope.core.session.Connector
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal class OnceAdvertisedConnector(
    private val registered: Connector,
    private val rope: EscapeRope,
    private val id: DeviceId,
) : Connector {

    override val discovers = registered.discovers

    /**
     * When the device is not in the registry yet, waits up to [EscapeRope.RESOLVE_WAIT] for it to
     * appear and then [EscapeRope.SETTLE] before asking [registered] for its candidates.
     */
    override suspend fun candidates(): List<Candidate> {
        // A device already listed goes straight to the delegate with no wait.
        if (rope.registry.devices.value.none { it.id == id }) {
            // A timeout yields null and is ignored, so candidates are requested even if the device
            // never appeared.
            withTimeoutOrNull(EscapeRope.RESOLVE_WAIT) { rope.registry.devices.first { peers -> peers.any { it.id == id } } }
            // The settle delay runs whether the wait succeeded or timed out.
            delay(EscapeRope.SETTLE)
        }
        // Candidates and authentication always come from the registered connector.
        return registered.candidates()
    }

    override fun authenticated(candidate: Candidate) =
        registered.authenticated(candidate)

    override suspend fun awaitNew(known: Set<Candidate>): Unit =
        registered.awaitNew(known)
}
