/*
 * Suspends the sender until its network reports a change via awaitChange.
 */
package com.solrifen.escaperope.core.session

internal suspend fun TransferSender.awaitNetworkChange() =
    network.awaitChange()
