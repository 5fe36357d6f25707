package com.solrifen.escaperope.core.protocol

/**
 * The one-byte record-type code carried in every record header.
 */
enum class RecordType(val code: Int) {
    /**
     * These codes are the wire values; changing one breaks decoding for existing peers.
     */
    Control(0x01),
    Data(0x02),
    Ping(0x03);

    companion object {
        /** Returns the type for a header code, or null for an unknown byte. */
        fun fromCode(code: Int): RecordType? = entries.firstOrNull { it.code == code }
    }
}
