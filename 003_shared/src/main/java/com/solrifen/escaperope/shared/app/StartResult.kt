package com.solrifen.escaperope.shared.app

/** The outcome of starting the app. */
sealed interface StartResult {
    /** Ready to use through [app]. */
    class Ready(val app: EscapeRope) : StartResult

    /** No usable identity was found; [cause] tells why, when known. */
    class NoIdentity(val cause: Throwable?) : StartResult
}
