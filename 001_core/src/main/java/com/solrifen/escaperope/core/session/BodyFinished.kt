package com.solrifen.escaperope.core.session

/** [body] ran to its end. */
internal suspend fun bodyFinished(): Boolean = true

/** Cancelled locally before [body] ended. */
internal suspend fun bodyFinished(cancelled: Unit): Boolean = false
