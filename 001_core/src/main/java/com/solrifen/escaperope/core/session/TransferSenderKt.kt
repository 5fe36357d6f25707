package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.RawConnection

/** A connector that only ever has one candidate: [open]. */
fun SingleConnector(open: suspend () -> RawConnection?): Connector {
    // Built once, so every candidates() call returns this same one-element list.
    val only = listOf(Candidate(open))
    return object : Connector {
        override suspend fun candidates(): List<Candidate> = only
    }
}
