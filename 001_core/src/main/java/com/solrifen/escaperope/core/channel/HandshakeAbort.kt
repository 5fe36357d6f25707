package com.solrifen.escaperope.core.channel

/**
 * Aborts a handshake, carrying its [HandshakeFailure].
 */
internal class HandshakeAbort(val failure: HandshakeFailure) : Exception()
