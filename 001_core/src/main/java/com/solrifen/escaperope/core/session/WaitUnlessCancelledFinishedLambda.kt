package com.solrifen.escaperope.core.session

/** [body] ran to its end. */
internal suspend fun WaitUnlessCancelledFinished(): Boolean = true
