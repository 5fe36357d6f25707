@file:JvmName("InterfaceNetworkMonitorKt")

package com.solrifen.escaperope.shared.network

import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface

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
