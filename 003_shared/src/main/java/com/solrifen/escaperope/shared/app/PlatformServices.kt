/*
 * Groups what a platform must supply: crypto, secret and document stores, inbound storage,
 * listener creation, discovery browsing and advertising, a function that opens an endpoint
 * (possibly returning null), send confirmation, identity strings and the accepted item kinds. It
 * only holds these values and adds no behaviour. The network monitor, clock and failure reporter
 * have defaults, so a platform can omit them.
 */
package com.solrifen.escaperope.shared.app

import com.solrifen.escaperope.core.channel.RawConnection
import com.solrifen.escaperope.core.crypto.CryptoProvider
import com.solrifen.escaperope.core.discovery.Endpoint
import com.solrifen.escaperope.core.discovery.ServiceAdvertiser
import com.solrifen.escaperope.core.discovery.ServiceBrowser
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.session.InboundStorage
import com.solrifen.escaperope.core.session.NetworkMonitor
import com.solrifen.escaperope.shared.identity.SecretStore
import com.solrifen.escaperope.shared.receiving.ListenerFactory
import com.solrifen.escaperope.shared.storage.DocumentStore
import com.solrifen.escaperope.shared.transfer.SendConfirmer
import kotlin.time.TimeSource

/**
 * The injected behaviours a platform supplies.
 */
public class PlatformServices(
    public val crypto: CryptoProvider,
    public val secrets: SecretStore,
    public val documents: DocumentStore,
    public val storage: InboundStorage,
    public val listeners: ListenerFactory,
    public val browser: ServiceBrowser,
    public val advertiser: ServiceAdvertiser,
    public val open: suspend (Endpoint) -> RawConnection?,
    public val confirmer: SendConfirmer,
    public val platform: String,
    public val defaultDeviceName: String,
    public val appVersion: String,
    public val accepts: Set<ItemKind>,
    public val nowMillis: () -> Long,
    public val network: NetworkMonitor = object : NetworkMonitor {
        /**
         * This default returns at once, so anything awaiting the network never suspends unless the
         * platform passes its own monitor.
         */
        override suspend fun awaitAvailable() {}
    },
    public val clock: TimeSource.WithComparableMarks = TimeSource.Monotonic,
    /**
     * Receives failures for the platform to report; ignores them by default.
     */
    public val reportFailure: (Throwable) -> Unit = {},
)
