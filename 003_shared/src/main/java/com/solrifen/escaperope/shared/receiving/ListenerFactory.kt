package com.solrifen.escaperope.shared.receiving

/** Starts a [Listener]. */
interface ListenerFactory {
    /**
     * Suspends until the listener is started; socket failures surface as ListenException.
     */
    suspend fun listen(): Listener
}
