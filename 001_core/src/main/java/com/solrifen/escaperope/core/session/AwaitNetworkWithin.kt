package com.solrifen.escaperope.core.session

import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits until the network is back, or until [untilGiveUp] runs out.
 *
 * @param expired reports, through this reference, that nothing came back within [untilGiveUp]
 */
internal suspend fun TransferSender.awaitNetworkWithin(expired: Ref.BooleanRef, untilGiveUp: Duration) {
    // The timeout yields null only on expiry, since awaitAvailable returns Unit; a zero or
    // negative limit expires at once.
    expired.element = withTimeoutOrNull(untilGiveUp) { network.awaitAvailable() } == null
}
