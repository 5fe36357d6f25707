package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.RawConnection

/**
 * One way to reach the peer.
 *
 * [open] resolves to a connection, or to null for a failed candidate.
 */
fun interface Candidate {
    /**
     * A failure is reported as null, so callers can move to the next candidate without catching.
     */
    suspend fun open(): RawConnection?
}
