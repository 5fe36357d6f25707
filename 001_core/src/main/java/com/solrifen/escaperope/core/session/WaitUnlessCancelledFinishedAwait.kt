package com.solrifen.escaperope.core.session

/** Cancelled locally before [body] ended. */
internal suspend fun WaitUnlessCancelledFinished(cancelled: Unit): Boolean = false
