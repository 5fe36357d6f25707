package com.solrifen.escaperope.shared.network

import com.solrifen.escaperope.core.session.NetworkMonitor
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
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

/**
 * Every address on an interface a session could actually be reached over.
 *
 * The WHOLE set is the fingerprint rather than an address pulled out of it: a machine can have an
 * ethernet jack and a wifi card, and only one of those may be the one that matters. A change is a
 * change to the set.
 *
 * Loopback is dropped — every machine has it, so it cannot distinguish two networks. Point-to-point
 * interfaces are dropped too.
 *
 * Once an interface passes the filter, all of its addresses are kept, link-local ones included. This
 * fingerprint is only ever compared to itself, never handed to a client.
 */
internal fun localInterfaceAddresses(): Set<String> = try {
    // An interface that is down, loopback or point-to-point never contributes, even if it has
    // routable addresses.
    NetworkInterface.networkInterfaces().toList()
        .filter { nic ->
            nic.isUp && !nic.isLoopback && !nic.isPointToPoint &&
                // An interface with nothing on it but IPv6 link-local addresses is skipped.
                nic.inetAddresses.toList().any { it is Inet4Address || !it.isLinkLocalAddress }
        }
        // Name plus address: a second interface coming UP IS a change even before it lands on the
        // subnet being served, and an address moving from one to another is a change too.
        .flatMap { nic -> nic.inetAddresses.toList().map { "${nic.name} ${it.hostAddress}" } }
        .toSet()
} catch (e: IOException) {
    // Interfaces can vanish under us mid-enumeration; an empty reading is a poll that will retry,
    // not a reason to take the guest down.
    emptySet()
}
