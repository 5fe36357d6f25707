/*
 * Tries to reach one candidate and reports one outcome on results: Nobody if no stream opens,
 * otherwise Peer when the session is ready or WrongPeer carrying the failure.
 */
package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.Peer
import com.solrifen.escaperope.core.protocol.message.Hello
import com.solrifen.escaperope.core.session.SenderSession.ConnectResult
import com.solrifen.escaperope.core.session.TransferSender.Reached
import kotlinx.coroutines.channels.Channel

internal suspend fun TransferSender.tryCandidate(
    candidate: Candidate,
    expected: String?,
    confirm: (suspend (Peer, Hello) -> Boolean)?,
    results: Channel<Pair<Candidate, Reached>>,
) {
    // A null stream means this candidate could not be opened.
    val stream = candidate.open()
    if (stream == null) {
        results.trySend(candidate to Reached.Nobody)
    } else {
        // Each branch pairs the outcome with its candidate so the receiver knows which candidate
        // produced it.
        when (
            val result = SenderSession.connect(
                stream,
                crypto,
                identity,
                hello,
                expected,
                transfer,
                confirm,
                clock,
            )
        ) {
            is ConnectResult.Ready -> results.trySend(candidate to Reached.Peer(result))
            is ConnectResult.NoSession -> results.trySend(candidate to Reached.WrongPeer(result.failure))
        }
    }
}
