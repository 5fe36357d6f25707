package com.solrifen.escaperope.core.session

import kotlinx.coroutines.awaitCancellation

/**
 * Obtains connection candidates for the coordinator.
 */
interface Connector {
    /** Produce reachable candidates. */
    suspend fun candidates(): List<Candidate>

    /**
     * Suspends until a candidate not in [known] appears. The default never
     * returns on its own; it waits until cancelled.
     */
    suspend fun awaitNew(known: Set<Candidate>) {
        // Suspends forever, so callers must cancel it; connectors that can discover candidates
        // override this and set discovers to true.
        awaitCancellation()
    }

    /**
     * Whether [awaitNew] would notice a new candidate.
     */
    val discovers: Boolean get() = false

    /**
     * The dialled candidate just (re)authenticated. The default does nothing.
     */
    fun authenticated(candidate: Candidate) {}
}
