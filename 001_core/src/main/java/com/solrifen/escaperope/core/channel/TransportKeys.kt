package com.solrifen.escaperope.core.channel

/**
 * The two transport keys produced by the handshake's key split, plus the [handshakeHash] binding them.
 *
 * The two directions get different keys, one per direction. [handshakeHash] is the Noise transcript
 * binding: both sides derive it from byte-identical input.
 */
internal class TransportKeys(
    val handshakeHash: ByteArray,
    val senderToReceiver: ByteArray,
    val receiverToSender: ByteArray,
)
