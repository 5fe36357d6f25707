package com.solrifen.escaperope.core.session

/**
 * Pause state of a transfer. `byMe`/`byPeer` are which peer has requested the pause.
 */
data class Paused(val byMe: Boolean, val byPeer: Boolean)
