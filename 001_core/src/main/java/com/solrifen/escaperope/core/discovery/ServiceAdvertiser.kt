package com.solrifen.escaperope.core.discovery

/**
 * Advertises the rendezvous service under [Advertisement.serviceType], publishing
 * [Advertisement.instanceName] as the DNS-SD instance name.
 */
interface ServiceAdvertiser {
    /**
     * Advertises [advertisement] until the calling coroutine is cancelled.
     */
    suspend fun advertise(advertisement: Advertisement): Nothing
}
