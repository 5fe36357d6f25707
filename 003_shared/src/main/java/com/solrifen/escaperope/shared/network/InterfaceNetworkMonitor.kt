package com.solrifen.escaperope.shared.network

import com.solrifen.escaperope.core.session.NetworkMonitor
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The platform [NetworkMonitor] — it watches this device's own network interfaces, with no
 * platform APIs.
 *
 * It answers [awaitChange] by waiting for the set of local interface addresses to gain an entry it
 * did not have at first. `java.net` exists on the JVM and on Android, so there is no
 * `expect`/`actual` and no `Context` to thread through. The cost is a poll (one second by default)
 * rather than a callback.
 *
 * [localAddresses] is injectable so a test can feed it a drifting set of interfaces without touching
 * the real network.
 */
class InterfaceNetworkMonitor(
    private val localAddresses: () -> Set<String> = ::localInterfaceAddresses,
    private val interval: Duration = 1.toDuration(DurationUnit.SECONDS),
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : NetworkMonitor {

    /**
     * Only additions count; an address that disappears, or an interface going down, never ends
     * this wait, so a caller blocked here keeps waiting until something new shows up.
     */
    override suspend fun awaitChange() {
        // The baseline is taken once, before the first delay, so a change that lands during the
        // first interval is still seen.
        val before = look()
        while (true) {
            delay(interval)
            // Only addresses that were not there at the start count as a change.
            if ((look() - before).isNotEmpty()) return
        }
    }

    /**
     * Wait until an interface is up at all.
     */
    override suspend fun awaitAvailable() {
        // Returns at once, with no delay, when an address is already present.
        var addresses = look()
        while (addresses.isEmpty()) {
            delay(interval)
            addresses = look()
        }
    }

    /**
     * The enumeration blocks, so it runs on the io dispatcher rather than the caller's.
     */
    private suspend fun look(): Set<String> = withContext(io) { localAddresses() }
}
