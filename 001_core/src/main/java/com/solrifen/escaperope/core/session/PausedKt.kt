@file:JvmName("PausedKt")

package com.solrifen.escaperope.core.session

/** A paused state with no one having asked to pause it has no meaning, so it has no value. */
fun pausedOrNull(byMe: Boolean, byPeer: Boolean): Paused? =
    if (byMe || byPeer) Paused(byMe, byPeer) else null
