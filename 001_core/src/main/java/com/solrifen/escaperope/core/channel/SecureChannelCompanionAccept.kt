package com.solrifen.escaperope.core.channel

import com.solrifen.escaperope.core.crypto.CryptoProvider
import com.solrifen.escaperope.core.protocol.Preamble
import com.solrifen.escaperope.core.protocol.message.Hello

/** The **responder** half of the Noise XX handshake. */
private suspend fun acceptHandshake(
    connection: RawConnection,
    crypto: CryptoProvider,
    identity: DeviceIdentity,
    reader: ConnectionReader,
    ownHello: Hello,
    secrets: SecureChannel.Companion.HandshakeSecrets,
): HandshakeResult {
    // The initiator speaks first; our own preamble goes out as the reply.
    val peerPreamble = SecureChannel.readPreamble(reader)
    // The exact bytes sent are kept so the prologue below binds what the peer actually received.
    val ownPreamble = Preamble.current.encode()
    connection.write(ownPreamble)
    // An incompatible protocol is refused here, before Noise begins.
    SecureChannel.requireCommonVersion(peerPreamble)

    // Both sides must build the same prologue in initiator-then-responder order, so the peer's
    // preamble comes first here.
    val noise =
        secrets.track(
            NoiseXx(
                crypto,
                identity.privateKey,
                identity.publicKeyBytes,
                secrets.track(crypto.randomBytes(32)),
                SecureChannel.PROLOGUE_LABEL + peerPreamble.encode() + ownPreamble,
            )
        )

    val message1 =
        SecureChannel.readHandshakeMessage(reader, 32..32)
    noise.readMessage1(message1)

    connection.write(SecureChannel.framed(noise.writeMessage2(ownHello.encode())))

    val message3 =
        SecureChannel.readHandshakeMessage(
            reader,
            64..1024,
        )
    val peerHello = noise.readMessage3(message3)

    val peerKey = checkNotNull(noise.remoteStatic)
    // Seeing our own static key means we reached ourselves, so the handshake is refused.
    if (peerKey.contentEquals(identity.publicKeyBytes)) {
        throw HandshakeAbort(HandshakeFailure.SelfConnection)
    }
    val keys = noise.finish()
    return SecureChannel.established(
        connection = connection,
        reader = reader,
        crypto = crypto,
        ownHello = ownHello,
        peer = Peer(publicKey = peerKey, deviceId = DeviceIdentity.deviceIdOf(crypto, peerKey)),
        peerHello = peerHello,
        keys = keys,
        sendKey = keys.receiverToSender,
        receiveKey = keys.senderToReceiver,
    )
}
