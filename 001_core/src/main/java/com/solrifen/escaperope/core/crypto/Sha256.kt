package com.solrifen.escaperope.core.crypto

/**
 * An incremental SHA-256: feed it bytes with [update] as they arrive, then read the 32-byte
 * digest with [digest].
 *
 * Unlike the one-shot [CryptoProvider.sha256] helper, this lets a caller hash input piece by
 * piece without first concatenating it.
 */
interface Sha256 {
    /** Hash the window as bytes arrive; order across successive calls matters. */
    fun update(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset)

    /** The 32-byte digest of everything hashed so far. */
    fun digest(): ByteArray
}
