package com.solrifen.escaperope.core.protocol.message

/** Error codes carried by an error message. */
enum class ErrorCode(
    internal val wireName: String,
) {
    InvalidMessage("invalid_message"),
    SourceChanged("source_changed"),
    Storage("storage"),
    Internal("internal"),
    ;

    /**
     * Parsing never fails on the code, so a peer's newer code still yields an error message.
     */
    companion object {
        /** An unrecognized code falls back to [Internal]. */
        fun fromWireName(name: String): ErrorCode =
            ErrorCode.entries.firstOrNull { it.wireName == name } ?: Internal
    }

}
