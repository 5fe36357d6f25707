package com.solrifen.escaperope.core.protocol

/**
 * The unencrypted version negotiation that precedes both directions: a two-byte magic followed
 * by the advertised version range.
 *
 * Wire layout:
 *
 * ```
 * offset 0: 'E'
 * offset 1: 'R'
 * offset 2: maxVersion
 * offset 3: minVersion
 * ```
 */
data class Preamble(val maxVersion: Int, val minVersion: Int) {
    init {
        require(maxVersion in 0..255 && minVersion in 0..maxVersion) { "invalid version range" }
    }

    fun encode(): ByteArray = byteArrayOf(MAGIC_E, MAGIC_R, maxVersion.toByte(), minVersion.toByte())

    companion object {
        const val SIZE: Int = 4

        /** The preamble this build advertises: exactly version 3. */
        val current: Preamble = Preamble(maxVersion = 3, minVersion = 3)

        /**
         * Parses a received preamble. It returns null for anything malformed.
         */
        fun decode(bytes: ByteArray): Preamble? {
            // The magic rejects a stream that is not this protocol before any version is read.
            if (bytes.size != SIZE || bytes[0] != MAGIC_E || bytes[1] != MAGIC_R) return null
            // Masking reads the bytes as 0..255, matching the range init allows.
            val max = bytes[2].toInt() and 0xFF
            val min = bytes[3].toInt() and 0xFF
            // Returning null here keeps a bad range from reaching init, whose require would throw.
            if (min > max) return null
            return Preamble(maxVersion = max, minVersion = min)
        }

        /**
         * The version two speakers run together: the highest both advertise they support, or null
         * when the advertised ranges do not overlap.
         */
        fun selectVersion(sender: Preamble, receiver: Preamble): Int? {
            // Overlap of the ranges: 3..5 against 1..4 gives 4; 3..3 against 4..6 gives null.
            val highest = minOf(sender.maxVersion, receiver.maxVersion)
            val lowest = maxOf(sender.minVersion, receiver.minVersion)
            return highest.takeIf { it >= lowest }
        }

        // 'E' and 'R' are ASCII, so each code fits a signed byte unchanged.
        private const val MAGIC_E: Byte = 'E'.code.toByte()
        private const val MAGIC_R: Byte = 'R'.code.toByte()
    }
}
