package com.solrifen.escaperope.core.protocol

/**
 * The plaintext 4-byte header preceding every record ciphertext.
 *
 * Wire layout:
 *
 * ```
 * offset 0:   record type (1 byte)
 * offset 1-3: ciphertext length, 24-bit big-endian
 * ```
 */
data class RecordHeader(val type: RecordType, val ciphertextLength: Int) {
    init {
        require(ciphertextLength in 0..MAX_LENGTH) { "length does not fit in 3 bytes" }
    }

    /**
     * The shifts write the length big-endian, and toByte keeps the low 8 bits of each.
     */
    fun encode(): ByteArray =
        byteArrayOf(
            type.code.toByte(),
            (ciphertextLength ushr 16).toByte(),
            (ciphertextLength ushr 8).toByte(),
            ciphertextLength.toByte(),
        )

    companion object {
        const val SIZE: Int = 4

        /**
         * The largest [ciphertextLength] a 24-bit field can carry.
         */
        private const val MAX_LENGTH: Int = 0x00FF_FFFF

        /**
         * Decodes a header and validates its length against the record type's allowed ciphertext
         * length. Returns null when:
         *
         * - the buffer is not exactly [SIZE] bytes,
         * - the type byte is unknown, or
         * - the length is outside the valid range for that type.
         */
        fun decode(bytes: ByteArray, readerMaxRecord: Int): RecordHeader? {
            if (bytes.size != SIZE) return null
            val type = RecordType.fromCode(bytes[0].toInt() and 0xFF) ?: return null
            // Three masked bytes give a value up to 0xFFFFFF, which never exceeds MAX_LENGTH.
            val length = ((bytes[1].toInt() and 0xFF) shl 16) or
                ((bytes[2].toInt() and 0xFF) shl 8) or
                (bytes[3].toInt() and 0xFF)
            val header = RecordHeader(type = type, ciphertextLength = length)
            // The header is built first so its init still checks the 24-bit range, but it is
            // returned only when the length fits the type.
            return length.takeIf { it in allowedLengths(type, readerMaxRecord) }?.let { header }
        }

        private fun allowedLengths(type: RecordType, readerMaxRecord: Int): IntRange = when (type) {
            // Control needs at least 2 plaintext bytes plus the tag: 18 to 262,160 bytes.
            RecordType.Control -> (2 + ProtocolLimits.TAG_SIZE)..(ProtocolLimits.MAX_CONTROL_PLAINTEXT + ProtocolLimits.TAG_SIZE)

            // The upper bound comes from the reader's own maximum record size, so the same header
            // can pass one reader and fail another; the minimum is 17 bytes.
            RecordType.Data -> (1 + ProtocolLimits.TAG_SIZE)..(readerMaxRecord + ProtocolLimits.TAG_SIZE)

            // Ping carries no plaintext, so its ciphertext is exactly the 16-byte tag.
            RecordType.Ping -> ProtocolLimits.TAG_SIZE..ProtocolLimits.TAG_SIZE
        }
    }
}
