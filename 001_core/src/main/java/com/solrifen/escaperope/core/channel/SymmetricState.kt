package com.solrifen.escaperope.core.channel

import com.solrifen.escaperope.core.crypto.CryptoProvider
import com.solrifen.escaperope.core.crypto.sha256

/**
 * The Noise `SymmetricState`: the running handshake hash, the chaining key, and (once keyed) the
 * active handshake cipher.
 *
 * After a `mixKey` the state encrypts handshake messages with [counterNonce] under [handshakeHash]
 * as AAD, and [split] derives the two transport keys.
 */
internal class SymmetricState(private val crypto: CryptoProvider, prologue: ByteArray) {
    // The running hash of the handshake transcript; the transport keys are bound to it.
    var handshakeHash: ByteArray = PROTOCOL_NAME.copyOf(HASH)
        private set
    /**
     * Noise starts the chaining key equal to the initial hash, before the prologue is mixed.
     */
    private var chainingKey: ByteArray = handshakeHash.copyOf()
    private var key: ByteArray? = null
    private var counter: Long = 0

    init {
        // Mixing the prologue binds both sides to the same context; differing prologues make later
        // decryption fail.
        mixHash(prologue)
    }

    /** Folds [data] into the running handshake hash. */
    fun mixHash(data: ByteArray) {
        handshakeHash = crypto.sha256(handshakeHash + data)
    }

    /**
     * Mixes an ephemeral DH output into the chaining key and derives a fresh handshake cipher key.
     * Erases [inputKeyMaterial] (the raw DH output) once the keys have been derived from it.
     */
    fun mixKey(inputKeyMaterial: ByteArray) {
        val (nextChainingKey, cipherKey) = hkdf(inputKeyMaterial)
        // The raw DH output is erased as soon as it has been consumed, so callers must not reuse
        // the array.
        inputKeyMaterial.fill(0)
        // Erase the keys being replaced rather than leaving them on the heap; the old chaining key
        // has already been consumed by hkdf above.
        erase()
        // Replaced only after erase, which zeroes the old chaining key; hkdf already returned
        // fresh arrays, so nothing live is wiped.
        chainingKey = nextChainingKey
        key = cipherKey
        // Each new cipher key starts its nonces at zero; reusing a key with a reset counter would
        // repeat nonces.
        counter = 0
    }

    /** Erases the live key material: the chaining key and the current cipher key, if any. */
    fun erase() {
        chainingKey.fill(0)
        key?.fill(0)
    }

    /** Encrypts [plaintext] under the current handshake cipher (or as-is pre-key), then mixes the
     *  ciphertext into the hash — so every later operation is bound to what was sent. */
    fun encryptAndHash(plaintext: ByteArray): ByteArray {
        val out = key?.let {
            crypto.aesGcm(it).seal(counterNonce(counter++), associatedData = handshakeHash, plaintext = plaintext)
        } ?: plaintext
        mixHash(out)
        return out
    }

    /**
     * Decrypts [data] under the current handshake cipher, then mixes that ciphertext into the hash so
     * the next operation is bound to what was received. A tampered message fails authentication
     * here, aborting the handshake.
     */
    fun decryptAndHash(data: ByteArray): ByteArray {
        val out =
            key?.let {
                // The counter advances before open succeeds, so a failed message still consumes
                // its nonce; the handshake aborts anyway.
                crypto.aesGcm(it).open(counterNonce(counter++), associatedData = handshakeHash, sealed = data)
                    ?: throw HandshakeAbort(HandshakeFailure.DecryptionFailed)
            } ?: data
        // The ciphertext, not the recovered plaintext, is hashed, so both sides mix identical
        // bytes and their handshake hashes stay equal.
        mixHash(data)
        return out
    }

    /** Derives the two transport keys from the final chaining key. */
    fun split(): Pair<ByteArray, ByteArray> = hkdf(ByteArray(0))

    /**
     * HKDF-SHA256 (extract-then-expand) keyed by [chainingKey] over [inputKeyMaterial], producing two
     * outputs.
     */
    private fun hkdf(inputKeyMaterial: ByteArray): Pair<ByteArray, ByteArray> {
        val temp = crypto.hmacSha256(chainingKey, inputKeyMaterial)
        val output1 = crypto.hmacSha256(temp, byteArrayOf(0x01))
        // The second output chains the first with counter byte 2, per HKDF expand, giving two
        // independent 32-byte keys.
        val output2 = crypto.hmacSha256(temp, output1 + byteArrayOf(0x02))
        temp.fill(0) // HKDF's internal PRK; not needed once both outputs exist
        return output1 to output2
    }

    private companion object {
        const val HASH = 32

        /** The Noise handshake protocol name; shorter than [HASH], so it is zero-padded rather than hashed. */
        val PROTOCOL_NAME =
            "Noise_XX_25519_AESGCM_SHA256"
                .encodeToByteArray()
    }
}

/** The 12-byte AES-GCM nonce for [counter]: four zero bytes, then the counter big-endian (Noise's AESGCM rule). */
internal fun counterNonce(counter: Long): ByteArray =
    ByteArray(CryptoProvider.NONCE_SIZE).also { for (i in 0 until 8) it[4 + i] = (counter ushr (56 - 8 * i)).toByte() }
