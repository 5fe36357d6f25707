package com.solrifen.escaperope.core.discovery

/**
 * The stream a [ServiceBrowser] speaks: services coming and services going.
 */
sealed interface BrowseEvent {
    /** A service has been resolved. */
    data class Resolved(val service: ResolvedService) : BrowseEvent

    /** A service has vanished. */
    data class Lost(val instanceName: String) : BrowseEvent
}
