package com.solrifen.escaperope.core.session

/**
 * A [NetworkMonitor] that always reports the network as available, straight away.
 * Change notifications are left to the [NetworkMonitor] default.
 */
internal object AlwaysAvailableNetwork : NetworkMonitor {
    /**
     * Returns at once, so callers waiting on the network never suspend here.
     */
    override suspend fun awaitAvailable() = Unit
}
