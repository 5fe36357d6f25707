package com.solrifen.escaperope.core.session

/**
 * Pause state of a transfer. `byMe`/`byPeer` are which peer has requested the pause.
 */
data class Paused(val byMe: Boolean, val byPeer: Boolean)

/** A paused state with no one having asked to pause it has no meaning, so it has no value. */
fun pausedOrNull(byMe: Boolean, byPeer: Boolean): Paused? =
    if (byMe || byPeer) Paused(byMe, byPeer) else null
