package com.solrifen.escaperope.core.channel

import com.solrifen.escaperope.core.channel.HandshakeFailure.ConnectionLost.Reason
import com.solrifen.escaperope.core.channel.SecureChannel.Companion.HandshakeSecrets
import com.solrifen.escaperope.core.protocol.message.Hello

import kotlin.jvm.internal.Ref
import kotlin.time.Duration

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs [runHandshake] while a watchdog enforces the overall [timeout], then records the settled
 * outcome in [result].
 *
 * The watchdog is cancelled in every exit path.
 */
internal suspend fun CoroutineScope.handshakeBody(
    result: Ref.ObjectRef<HandshakeResult>,
    runHandshake: suspend (ConnectionReader, Hello, HandshakeSecrets) -> HandshakeResult,
    connection: RawConnection,
    ownHello: Hello,
    secrets: HandshakeSecrets,
    timedOut: CompletableDeferred<Unit>,
    timeout: Duration,
) {
    // The watchdog runs concurrently so a stalled read is ended by closing the connection, which
    // surfaces below as ConnectionLostException.
    val watchdog = launch { watchdog(timeout, timedOut, connection) }
    try {
        result.element =
            runHandshake(ConnectionReader(connection), ownHello, secrets)
    } catch (e: HandshakeAbort) {
        // A deliberate protocol abort carries its own failure; it is recorded rather than rethrown
        // so the caller always finds a settled result.
        result.element = HandshakeResult.Failed(e.failure)
    } catch (e: ConnectionLostException) {
        // Raised when the connection drops, including when the watchdog closes it on timeout.
        val reason = if (timedOut.isCompleted) Reason.TimedOut else Reason.Broken
        // Checking timedOut distinguishes a watchdog-forced close from a genuine drop, since both
        // raise the same exception.
        result.element = HandshakeResult.Failed(HandshakeFailure.ConnectionLost(reason))
    } finally {
        // Cancelling here also covers a success or any other exception, so the watchdog never
        // closes a connection that outlived the handshake.
        watchdog.cancel()
    }
}
