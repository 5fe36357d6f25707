package com.solrifen.escaperope.core.protocol

/** Why the reconnect loop stopped retrying for good. */
enum class GiveUpReason {
    /** Attempts keep failing with nothing delivered. */
    NoProgress,

    /** The peer could not be reached. */
    Unreachable,

    /** The overall deadline passed. */
    Expired,

    /** Too many attempts were spent. */
    TooManyAttempts,
}
