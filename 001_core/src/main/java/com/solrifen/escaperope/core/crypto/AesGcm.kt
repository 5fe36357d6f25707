package com.solrifen.escaperope.core.crypto

/**
 * The AEAD used throughout: AES-256-GCM with a 16-byte tag appended to the ciphertext.
 *
 * Both operations take an explicit (offset, length) window into their byte arrays, so a caller
 * can seal or open a region inside one buffer without slicing.
 */
interface AesGcm {
    /**
     * Encrypt-and-tag the window; the result is a freshly allocated array of
     * `length + CryptoProvider.TAG_SIZE` bytes (ciphertext followed by the tag).
     */
    fun seal(
        nonce: ByteArray,
        associatedData: ByteArray,
        plaintext: ByteArray,
        offset: Int = 0,
        length: Int = plaintext.size - offset,
    ): ByteArray

    /** Verify-and-decrypt the window, or null if it does not authenticate. */
    fun open(
        nonce: ByteArray,
        associatedData: ByteArray,
        sealed: ByteArray,
        offset: Int = 0,
        length: Int = sealed.size - offset,
    ): ByteArray?
}
