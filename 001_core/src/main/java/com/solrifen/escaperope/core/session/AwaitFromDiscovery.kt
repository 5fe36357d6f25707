/*
 * Suspends until the sender's connector reports something new relative to its seen collection,
 * returning whatever awaitNew yields.
 */
package com.solrifen.escaperope.core.session

internal suspend fun TransferSender.awaitFromDiscovery() =
    connector.awaitNew(seen)
