package com.solrifen.escaperope.core.protocol

import com.solrifen.escaperope.core.crypto.CryptoProvider

/**
 * The remembered identity of a peer.
 *
 * 32 lowercase hex characters: the first 16 bytes of a SHA-256 digest of the peer's public key.
 */
@JvmInline
value class DeviceId private constructor(val hex: String) {
    /** The full id as four-character groups separated by spaces. */
    val fingerprint: String get() = hex.chunked(GROUP).joinToString(" ")

    /** The first 12 characters as 3 groups. */
    val shortFingerprint: String get() = hex.take(GROUP * SHORT_GROUPS).chunked(GROUP).joinToString(" ")

    /**
     * Hex is lowercase, so parse accepts the strings this produces and rejects uppercase.
     */
    companion object {
        private const val BYTES = 16
        private const val GROUP = 4
        private const val SHORT_GROUPS = 3
        private const val HEX_DIGITS = "0123456789abcdef"

        /** Parses a 32-character lowercase hex id — shape validation only. */
        fun parse(text: String): DeviceId? =
            if (text.length == BYTES * 2 && text.all { it in HEX_DIGITS }) DeviceId(text) else null

        /**
         * Builds an id from a SHA-256 digest, keeping the first [BYTES] bytes. Input that is not
         * 32 bytes long is rejected.
         */
        fun fromPublicKeyDigest(sha256: ByteArray): DeviceId {
            // Only the length is checked; the first 16 bytes are kept and the other 16 are
            // dropped.
            require(sha256.size == CryptoProvider.DIGEST_SIZE) { "not a SHA-256 digest" }
            val hex = StringBuilder(BYTES * 2)
            for (i in 0 until BYTES) {
                // Masking with 0xFF turns a negative signed byte into 0..255, so both nibble
                // lookups stay in range; 0xAB gives "ab".
                val byte = sha256[i].toInt() and 0xFF
                hex.append(HEX_DIGITS[byte ushr 4]).append(HEX_DIGITS[byte and 0xF])
            }
            return DeviceId(hex.toString())
        }
    }
}
