package com.solrifen.escaperope.core.protocol.message

/** Reason codes carried by a decline. */
enum class DeclineReason(
    internal val wireName: String,
) {
    Rejected("rejected"),
    Cancelled("cancelled"),
    Busy("busy"),
    NotAllowed("not_allowed"),
    Unsupported("unsupported"),
    TooLarge("too_large"),
    ;

    /**
     * Parsing never fails on the reason, so a peer's newer reason still yields a decline.
     */
    companion object {
        /** An unrecognized reason falls back to [Rejected]. */
        fun fromWireName(name: String): DeclineReason =
            DeclineReason.entries.firstOrNull { it.wireName == name } ?: Rejected
    }

}
