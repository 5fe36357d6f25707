package com.solrifen.escaperope.core.session

import kotlinx.coroutines.awaitCancellation

/**
 * Whether the device currently has a usable network.
 */
fun interface NetworkMonitor {
    /** Suspends until the network is usable. */
    suspend fun awaitAvailable()

    /**
     * Suspends until any network change. The default implementation never returns
     * and only ends through cancellation.
     */
    suspend fun awaitChange() {
        awaitCancellation()
    }
}
