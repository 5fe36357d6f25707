package com.solrifen.escaperope.core.channel

import com.solrifen.escaperope.core.protocol.message.Hello

/** The outcome of [SecureChannel.connect] or [SecureChannel.accept]. */
public sealed interface HandshakeResult {
    /** The channel is up and the peer sent a valid [peerHello]. */
    public data class Established(val channel: SecureChannel, val peerHello: Hello) : HandshakeResult

    /** The channel is up, but the peer's Hello did not parse; [detail] says why. */
    public data class InvalidHello(val channel: SecureChannel, val detail: String) : HandshakeResult

    /** No channel; the connection is closed. */
    public data class Failed(val failure: HandshakeFailure) : HandshakeResult
}
