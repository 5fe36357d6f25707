package com.solrifen.escaperope.shared.app

/**
 * While a send is in progress, keeps the browsing flow collected so discovery stays active.
 */
internal class BrowsingWatcher(private val rope: EscapeRope) {
    suspend operator fun invoke(sending: Boolean) {
        // Collecting suspends while browsing runs. When sending is false, this returns at once and
        // does not start browsing.
        if (sending) rope.browsing.collect(VoidCollector)
    }
}
