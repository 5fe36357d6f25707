package com.solrifen.escaperope.core.channel

import com.solrifen.escaperope.core.crypto.AesGcm
import com.solrifen.escaperope.core.crypto.CryptoProvider
import com.solrifen.escaperope.core.protocol.RecordHeader
import com.solrifen.escaperope.core.protocol.RecordType

/**
 * Seals outgoing records under one key. Each record takes the next counter nonce, and its header is the
 * associated data, so a changed header fails to open.
 */
internal class RecordSealer(private val aesGcm: AesGcm) {
    /**
     * One counter per sealer, so each sealer serves exactly one key and direction.
     */
    private var counter = 0L

    /** False once the nonce counter is used up; sealing past it would repeat a nonce. */
    val canSeal: Boolean get() = counter < MAX_RECORDS

    /** Returns the encoded header and the sealed body of one record. */
    fun seal(type: RecordType, plaintext: ByteArray, offset: Int, length: Int): Pair<ByteArray, ByteArray> {
        check(canSeal) { "record limit reached" }
        // The header's length counts the ciphertext: plaintext length plus the tag, so 5 bytes
        // with a 16-byte tag give 21.
        val header = RecordHeader(type, length + CryptoProvider.TAG_SIZE).encode()
        // The nonce is taken before the increment, so the first record uses counter 0. The encoded
        // header is also the associated data.
        return header to aesGcm.seal(counterNonce(counter++), header, plaintext, offset, length)
    }
}

/** Opens incoming records in order, the counterpart of [RecordSealer]. */
internal class RecordOpener(private val aesGcm: AesGcm) {
    private var counter = 0L

    val canOpen: Boolean get() = counter < MAX_RECORDS

    /** The plaintext, or null when the record does not authenticate under its [header]. */
    fun open(header: ByteArray, ciphertext: ByteArray): ByteArray? {
        check(canOpen) { "record limit reached" }
        // The counter advances even when open returns null, so the opener stays in step only if
        // records arrive in the order they were sealed.
        return aesGcm.open(counterNonce(counter++), header, ciphertext)
    }
}

/** Records per key and direction: the counter never wraps, so no nonce repeats. */
private const val MAX_RECORDS = Long.MAX_VALUE
