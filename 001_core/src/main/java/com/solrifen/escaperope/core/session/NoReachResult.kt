package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.session.TransferSender.Reached

/** Ends the wait for a reach without a result. */
internal suspend fun noReachResult(): Pair<Candidate, Reached>? = null
