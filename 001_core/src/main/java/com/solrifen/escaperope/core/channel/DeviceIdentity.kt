package com.solrifen.escaperope.core.channel

import com.solrifen.escaperope.core.crypto.CryptoProvider
import com.solrifen.escaperope.core.crypto.sha256
import com.solrifen.escaperope.core.protocol.DeviceId

/**
 * A device's long-term handshake identity: an X25519 key pair and the [deviceId] derived from its public key.
 *
 * [deviceId] falls out of the public key rather than being assigned.
 */
public class DeviceIdentity private constructor(
    internal val privateKey: ByteArray,
    internal val publicKeyBytes: ByteArray,
    public val deviceId: DeviceId,
) {

    /** The public key's bytes; a copy, so the key this identifies cannot be mutated. */
    public val publicKey: ByteArray
        get() = publicKeyBytes.copyOf()

    public companion object {

        /**
         * Derives the identity from an existing private key.
         *
         * The private key is copied so a caller scrubbing its array cannot scrub this identity's — and vice versa.
         */
        public fun fromPrivateKey(crypto: CryptoProvider, privateKey: ByteArray): DeviceIdentity {
            // The id is hashed from this derived public key, so the same private key always yields
            // the same id.
            val publicKeyBytes = crypto.x25519PublicKey(privateKey)
            return DeviceIdentity(
                privateKey = privateKey.copyOf(),
                publicKeyBytes = publicKeyBytes,
                deviceId = deviceIdOf(crypto, publicKeyBytes),
            )
        }

        /**
         * Generates a fresh 32-byte private key and the identity it yields.
         *
         * The private key is returned alongside the identity so the caller decides where it is kept.
         */
        public fun generate(crypto: CryptoProvider): Pair<DeviceIdentity, ByteArray> {
            // 32 bytes is the X25519 private-key size.
            val privateKey = crypto.randomBytes(CryptoProvider.KEY_SIZE)
            // The caller receives the original array while the identity holds its own copy, so
            // scrubbing one leaves the other intact.
            return fromPrivateKey(crypto, privateKey) to privateKey
        }

        /** The id a public key yields, derived from its SHA-256 digest. */
        internal fun deviceIdOf(crypto: CryptoProvider, publicKey: ByteArray): DeviceId =
            DeviceId.fromPublicKeyDigest(crypto.sha256(publicKey))
    }
}
