package com.solrifen.escaperope.core.session

/**
 * Suspends until the network reports a change.
 */
private suspend fun TransferSender.awaitNetworkChange() =
    network.awaitChange()
