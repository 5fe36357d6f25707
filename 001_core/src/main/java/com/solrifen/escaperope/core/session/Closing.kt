package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.ConnectionLostException
import com.solrifen.escaperope.core.channel.Incoming
import com.solrifen.escaperope.core.channel.SecureChannel
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.Parsed
import com.solrifen.escaperope.core.protocol.message.encode
import com.solrifen.escaperope.core.protocol.message.parse
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

/**
 * Sends a terminal control message to the peer and closes the channel.
 */
object Closing {
    /** Time allowed for writing the terminal message and half-closing. */
    val WRITE_LIMIT = 5.seconds

    /** How long to wait for the peer's terminal message. */
    val DRAIN_LIMIT = 5.seconds

    /**
     * Writes [message], half-closes, then waits for the peer's terminal message and closes.
     *
     * Returns whatever terminal arrived, or null when none did.
     */
    suspend fun sendTerminal(
        channel: SecureChannel,
        message: ControlMessage,
    ): ControlMessage? {
        // Only Decline, Complete, Cancel or Error may end a channel here; anything else throws
        // before any write.
        require(message.isTerminal()) { "not a terminal message" }
        return try {
            val written = withTimeoutOrNull(WRITE_LIMIT) {
                try {
                    channel.writeControl(message.encode())
                    channel.shutdownOutput()
                    true
                } catch (_: ConnectionLostException) {
                    // Already gone, so there is nothing left to drain.
                    false
                }
            }
            // Null means the write timed out and false means the connection was lost; neither
            // leaves a peer to drain, so the close in finally still runs.
            if (written != true) {
                return null
            }
            withTimeoutOrNull(DRAIN_LIMIT) { drain(channel) }
        } finally {
            // The channel is closed on every path, including timeouts, early returns and
            // exceptions other than ConnectionLostException.
            channel.close()
        }
    }

    /**
     * Reads until a terminal control message arrives or the stream ends.
     */
    private suspend fun drain(channel: SecureChannel): ControlMessage? {
        while (true) {
            when (val input = channel.read()) {
                is Incoming.Control -> {
                    val parsed = ControlMessage.parse(input.plaintext)
                    // Invalid or non-terminal control messages are skipped, so only a terminal
                    // reply ends the wait.
                    if (parsed is Parsed.Valid && parsed.value.isTerminal()) return parsed.value
                }
                is Incoming.Data, Incoming.Ping -> Unit
                // The stream ending without a terminal reply yields null, the same as the drain
                // timing out.
                Incoming.EndOfStream, is Incoming.ConnectionLost -> return null
            }
        }
    }
}

fun ControlMessage.isTerminal(): Boolean =
    this is ControlMessage.Decline || this is ControlMessage.Complete ||
        this is ControlMessage.Cancel || this is ControlMessage.Error

/** Parses [plaintext], or null when it is not a valid control message. */
fun Incoming.Control.message(): ControlMessage? =
    (ControlMessage.parse(plaintext) as? Parsed.Valid)?.value
