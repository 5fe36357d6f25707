/*
 * Implements the platform crypto as one shared object: random bytes come from a single
 * SecureRandom, X25519 from Bouncy Castle, and hashing, HMAC and AES-GCM from javax.crypto.
 * Digests, MACs and ciphers are created fresh on each call, so only the random source is shared
 * between callers.
 */
package com.solrifen.escaperope.core.crypto

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * javax.crypto / Bouncy Castle backed [CryptoProvider]; X25519 comes from Bouncy Castle.
 */
internal object JcaCryptoProvider : CryptoProvider {
    private val random = SecureRandom()
    private const val HMAC = "HmacSHA256"

    override fun randomBytes(size: Int): ByteArray =
        ByteArray(size).also { random.nextBytes(it) }

    override fun x25519PublicKey(privateKey: ByteArray): ByteArray {
        require(privateKey.size == CryptoProvider.KEY_SIZE) { "private key must be 32 bytes" }
        return ByteArray(CryptoProvider.KEY_SIZE).also { X25519.scalarMultBase(privateKey, 0, it, 0) }
    }

    override fun x25519(privateKey: ByteArray, peerPublicKey: ByteArray): ByteArray? {
        require(privateKey.size == CryptoProvider.KEY_SIZE) { "private key must be 32 bytes" }
        // A peer key of the wrong size yields null, like a rejected agreement, whereas a private
        // key of the wrong size throws.
        if (peerPublicKey.size != CryptoProvider.KEY_SIZE) return null
        val secret = ByteArray(CryptoProvider.KEY_SIZE)
        // When calculateAgreement returns false and rejects the peer key, the result is null.
        return if (X25519.calculateAgreement(privateKey, 0, peerPublicKey, 0, secret, 0)) {
            secret
        } else {
            null
        }
    }

    override fun sha256(): Sha256 = object : Sha256 {
        private val digest = MessageDigest.getInstance("SHA-256")
        override fun update(bytes: ByteArray, offset: Int, length: Int) =
            digest.update(bytes, offset, length)
        override fun digest(): ByteArray = digest.digest()
    }

    override fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance(HMAC).apply { init(SecretKeySpec(key, HMAC)) }.doFinal(data)

    /**
     * Each call builds a new JcaAesGcm with its own Cipher, so concurrent users need separate
     * instances.
     */
    override fun aesGcm(key: ByteArray): AesGcm {
        require(key.size == CryptoProvider.KEY_SIZE) { "key must be 32 bytes" }
        return JcaAesGcm(SecretKeySpec(key, "AES"))
    }
}

fun platformCryptoProvider(): CryptoProvider = JcaCryptoProvider
