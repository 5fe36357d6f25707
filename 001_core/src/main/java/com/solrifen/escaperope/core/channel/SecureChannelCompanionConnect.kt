package com.solrifen.escaperope.core.channel

import com.solrifen.escaperope.core.crypto.CryptoProvider
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.Preamble
import com.solrifen.escaperope.core.protocol.message.Hello

/** The **initiator** half of the Noise XX handshake. */
private suspend fun connectHandshake(
    crypto: CryptoProvider,
    connection: RawConnection,
    identity: DeviceIdentity,
    expectedPeer: DeviceId?,
    reader: ConnectionReader,
    ownHello: Hello,
    secrets: SecureChannel.Companion.HandshakeSecrets,
): HandshakeResult {
    // The preamble names the sender's protocol version; a counterparty we cannot
    // talk to is refused before Noise begins.
    val ownPreamble = Preamble.current.encode()
    // The ephemeral key is made before the Noise state so its public half can ride with the
    // preamble in one write.
    val ephemeralPrivate = secrets.track(crypto.randomBytes(32))

    // The preamble goes out together with the framed ephemeral public key.
    connection.write(
        ownPreamble + SecureChannel.framed(crypto.x25519PublicKey(ephemeralPrivate))
    )
    val peerPreamble = SecureChannel.readPreamble(reader)
    SecureChannel.requireCommonVersion(peerPreamble)

    // The prologue binds the label and both preambles, in initiator -> responder order.
    val noise =
        secrets.track(
            NoiseXx(
                crypto,
                identity.privateKey,
                identity.publicKeyBytes,
                ephemeralPrivate,
                SecureChannel.PROLOGUE_LABEL + ownPreamble + peerPreamble.encode(),
            )
        )

    // Its public key already went out with the preamble, so this call writes nothing to the
    // connection.
    noise.writeMessage1()

    val message2 =
        SecureChannel.readHandshakeMessage(
            reader,
            96..1024,
        )
    val peerHello = noise.readMessage2(message2)

    val peerKey = checkNotNull(noise.remoteStatic)
    if (peerKey.contentEquals(identity.publicKeyBytes)) {
        throw HandshakeAbort(HandshakeFailure.SelfConnection)
    }
    // The identity is checked before message 3 goes out, so an unexpected peer never receives our
    // hello.
    val peerId = DeviceIdentity.deviceIdOf(crypto, peerKey)
    // A null expected peer accepts any identity except our own.
    if (expectedPeer != null && peerId != expectedPeer) {
        throw HandshakeAbort(HandshakeFailure.IdentityMismatch(found = peerId))
    }

    connection.write(SecureChannel.framed(noise.writeMessage3(ownHello.encode())))

    val keys = noise.finish()
    return SecureChannel.established(
        connection = connection,
        reader = reader,
        crypto = crypto,
        ownHello = ownHello,
        peer = Peer(publicKey = peerKey, deviceId = peerId),
        peerHello = peerHello,
        keys = keys,
        sendKey = keys.senderToReceiver,
        receiveKey = keys.receiverToSender,
    )
}
