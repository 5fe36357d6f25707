/*
 * Checks that DeviceRegistry turns resolved multicast DNS services into discovered devices and
 * connectors. The peer's advertisement goes through a TXT encode and decode before the registry
 * sees it, alongside a service that carries the registry's own id and is not listed. The
 * connector's opener records each endpoint and then throws, so the test sees the dial order
 * without opening sockets.
 */
package com.solrifen.escaperope.core.discovery

import com.solrifen.escaperope.core.protocol.DeviceId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class DeviceRegistryTest {
    private val own = DeviceId.parse("0".repeat(32))!!
    private val peer = DeviceId.parse("ab".repeat(16))!!

    @Test
    fun advertisedDeviceIsListedWithItsEndpointsInOrder() = runBlocking {
        val advertisement = Advertisement.of("Peer's laptop", peer, "linux", 4000)
        val txt = TxtRecord.decode(TxtRecord.encode(advertisement.txt))
        val registry = DeviceRegistry(own)
        val addresses = listOf("::1", "fe80::1", "127.0.0.1")
        registry.apply(BrowseEvent.Resolved(ResolvedService(advertisement.instanceName, addresses, advertisement.port, txt)))
        registry.apply(BrowseEvent.Resolved(ResolvedService("self", listOf("127.0.0.1"), 4001, listOf("v" to "3", "id" to own.hex))))

        val device = registry.devices.value.single()
        assertEquals(DiscoveredDevice(peer, "Peer's laptop", "linux", listOf("127.0.0.1", "fe80::1", "::1").map { Endpoint(it, 4000) }), device)

        // The endpoint a connector last authenticated at comes first; candidates open in list order.
        val opened = mutableListOf<Endpoint>()
        val connector = registry.connectorFor(peer) { opened += it; error("not dialled") }
        // Marking ::1 as authenticated moves it to the front while the rest keep their order, and
        // the device's candidates follow the same order.
        connector.authenticated(connector.candidates().last())
        connector.candidates().forEach { runCatching { it.open() } }
        assertEquals(listOf("::1", "127.0.0.1", "fe80::1").map { Endpoint(it, 4000) }, opened)
        assertEquals(opened, registry.devices.value.single().candidates)

        // Losing the instance name removes the device.
        registry.apply(BrowseEvent.Lost(advertisement.instanceName))
        assertEquals(emptyList(), registry.devices.value)
    }
}
