package com.solrifen.escaperope.core.channel

import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

/**
 * Waits out the handshake timeout, then marks the handshake as timed out and
 * closes the connection so that any pending read fails.
 */
private suspend fun handshakeWatchdog(
    timeout: Duration,
    timedOut: CompletableDeferred<Unit>,
    connection: RawConnection,
) {
    delay(timeout)
    // This is completed before closing, so a read that fails on the closed connection can be told
    // apart as a timeout.
    timedOut.complete(Unit)
    connection.close()
}
