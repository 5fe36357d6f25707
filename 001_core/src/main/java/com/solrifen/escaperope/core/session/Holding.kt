package com.solrifen.escaperope.core.session

/**
 * Who is currently holding a paused transfer: this side, the peer, or both.
 *
 * `since` is the start of the current contiguous run of pauses; it is cleared
 * once nobody holds the transfer.
 *
 * `movedAt` records the latest moment the transfer went from paused to not
 * paused.
 */
data class Holding(
    val byMe: Boolean,
    val byPeer: Boolean,
    val since: kotlin.time.ComparableTimeMark?,
    val movedAt: kotlin.time.ComparableTimeMark?,
) {
    /**
     * Null when neither side holds the transfer.
     */
    val paused: Paused? get() = pausedOrNull(byMe, byPeer)

    /**
     * The holding after this report arrives. `since` is kept while the transfer
     * stays paused, set to [now] when it newly pauses and cleared when it
     * resumes; `movedAt` is restamped only when a pause ends.
     */
    fun changed(now: kotlin.time.ComparableTimeMark, byMe: Boolean, byPeer: Boolean): Holding {
        // Whether the transfer was paused before this report, judged from the old flags.
        val before = paused != null
        val after = byMe || byPeer
        // Example: unpaused, then byPeer=true at t1 sets since=t1; byMe=true later keeps t1; both
        // false clears since and stamps movedAt.
        return Holding(byMe, byPeer, if (after) (if (before) since else now) else null,
            if (before && !after) now else movedAt)
    }
}
