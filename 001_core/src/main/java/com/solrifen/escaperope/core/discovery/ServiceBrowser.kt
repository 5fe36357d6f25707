package com.solrifen.escaperope.core.discovery

import kotlinx.coroutines.flow.Flow

/**
 * Browses for rendezvous services. The caller owns the lifetime: the stream browses while it is
 * collected.
 */
interface ServiceBrowser {
    /** Emits [BrowseEvent.Resolved] for each resolved instance and [BrowseEvent.Lost] when one vanishes. */
    fun browse(serviceType: String): Flow<BrowseEvent>
}
