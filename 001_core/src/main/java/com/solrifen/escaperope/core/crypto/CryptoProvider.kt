package com.solrifen.escaperope.core.crypto

/**
 * Platform crypto: CSPRNG, X25519, SHA-256, HMAC-SHA256 and AES-256-GCM. All keys are
 * raw 32-byte arrays; an all-zero X25519 shared secret (from a low-order public key) is
 * returned as null rather than silently used.
 */
interface CryptoProvider {
    fun randomBytes(size: Int): ByteArray

    /** Raw 32-byte X25519 public key for a 32-byte private key. */
    fun x25519PublicKey(privateKey: ByteArray): ByteArray

    /** 32-byte X25519 shared secret, or null if the peer key is invalid/low-order. */
    fun x25519(privateKey: ByteArray, peerPublicKey: ByteArray): ByteArray?

    /** A fresh incremental SHA-256. */
    fun sha256(): Sha256

    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray

    fun aesGcm(key: ByteArray): AesGcm

    companion object {
        const val KEY_SIZE = 32
        /**
         * GCM's 96-bit nonce; a nonce must never repeat under the same key.
         */
        const val NONCE_SIZE = 12
        /**
         * The 128-bit tag appended by seal; open rejects any window shorter than this.
         */
        const val TAG_SIZE = 16
        const val DIGEST_SIZE = 32
    }
}

/** One-shot SHA-256 of [bytes]. */
fun CryptoProvider.sha256(bytes: ByteArray): ByteArray =
    sha256().also { it.update(bytes) }.digest()
