package com.solrifen.escaperope.desktop

import com.solrifen.escaperope.shared.app.EscapeRope

/** Where the app stands while it comes up. */
sealed interface AppState {
    /** Still starting up. */
    data object Starting : AppState

    /** Running, with the app to show. */
    class Ready(val app: EscapeRope) : AppState

    /** No identity has been set up yet. */
    data object NoIdentity : AppState
}
