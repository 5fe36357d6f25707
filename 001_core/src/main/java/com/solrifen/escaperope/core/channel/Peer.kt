package com.solrifen.escaperope.core.channel

import com.solrifen.escaperope.core.crypto.platformCryptoProvider
import com.solrifen.escaperope.core.protocol.DeviceId

/**
 * A peer's proven identity: the static [publicKey] it authenticated with in the handshake and the
 * [deviceId] derived from it.
 */
public class Peer(public val deviceId: DeviceId, public val publicKey: ByteArray) {
    /** The device id as text. */
    public val id: String get() = deviceId.hex

    /**
     * No provider is passed in; the id is derived with platformCryptoProvider(), and the key array
     * is stored as given.
     */
    public companion object {
        /** The peer that a static (pairing) public key identifies. */
        public fun fromPairingPublicKey(publicKey: ByteArray): Peer =
            Peer(DeviceIdentity.deviceIdOf(platformCryptoProvider(), publicKey), publicKey)
    }
}
