/*
 * Runs an advertiser and a browser over InMemoryMdns. The first test also opens a bare member to
 * capture raw packets. It decodes the first response, re-encodes it to check the round trip and
 * its records, and awaits the browser's resolved service; it then feeds a truncated packet to
 * decode. The second test checks that cancelling the advertiser makes the browser report the
 * instance Lost.
 */
package com.solrifen.escaperope.shared.discovery

import com.solrifen.escaperope.core.discovery.Advertisement
import com.solrifen.escaperope.core.discovery.BrowseEvent
import com.solrifen.escaperope.core.discovery.ResolvedService
import com.solrifen.escaperope.core.protocol.DeviceId
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class MdnsTest {
    private val id = DeviceId.parse("00112233445566778899aabbccddeeff")!!
    private val advertisement = Advertisement.of("Desk", id, "linux", 4242)

    @Test
    fun `an advertisement encodes, decodes and resolves in the browser`() = runBlocking {
        val hub = InMemoryMdns()
        val listener = hub.open()
        // Fixed seeds make each run draw the same random values.
        val browser = MdnsServiceBrowser(hub, Random(2), TimeSource.Monotonic, null)
        withTimeout(10.seconds) {
            // Queued before the advertiser, so on runBlocking's single thread the browser starts
            // first.
            val resolved = async { browser.browse(Advertisement.SERVICE_TYPE).filterIsInstance<BrowseEvent.Resolved>().first() }
            val advertising = launch { MdnsServiceAdvertiser(hub, Random(1), TimeSource.Monotonic, null).advertise(advertisement) }
            // The first response is the announcement: every record of the service in one message.
            var announcement: DnsMessage
            // The browser's queries also reach the listener, so messages are skipped until one is
            // a response.
            do announcement = DnsMessage.decode(listener.inbox.receive())!! while (!announcement.isResponse)
            val again = DnsMessage.decode(announcement.encode())!!
            assertEquals(announcement.answers, again.answers)
            val instance = DnsName.of("Desk._escaperope3._tcp.local")
            // Keyed by record type, 12 for the pointer, 33 for the service and 1 for the address,
            // as the casts below confirm; associateBy keeps the last record of each type.
            val byType = again.answers.associateBy { it.data.type }
            assertEquals(DnsData.Pointer(instance), byType.getValue(12).data)
            assertEquals(4242, (byType.getValue(33).data as DnsData.Service).port)
            assertEquals(DnsData.Address(byteArrayOf(127, 0, 0, 1)), byType.getValue(1).data)
            // The service record goes out with its unique flag set.
            assertEquals(true, byType.getValue(33).unique)
            assertEquals(
                ResolvedService("Desk", listOf("127.0.0.1"), 4242, listOf("v" to "3", "id" to id.hex, "p" to "linux")),
                resolved.await().service,
            )
            advertising.cancel()
        }
        // A record whose length reaches past the packet is not a message.
        assertNull(DnsMessage.decode(DnsMessage(true, answers = listOf(DnsRecord(DnsName.of("a.local"), DnsData.Text(byteArrayOf(1, 65)), 1))).encode().dropLast(1).toByteArray()))
    }

    @Test
    fun `a cancelled advertisement says goodbye, so the browser reports it lost well inside its TTL`() = runBlocking {
        val hub = InMemoryMdns()
        val events = Channel<BrowseEvent>(Channel.UNLIMITED)
        withTimeout(10.seconds) {
            val browsing = launch { MdnsServiceBrowser(hub, Random(2), TimeSource.Monotonic, null).browse(Advertisement.SERVICE_TYPE).collect(events::send) }
            val advertising = launch { MdnsServiceAdvertiser(hub, Random(1), TimeSource.Monotonic, null).advertise(advertisement) }
            assertIs<BrowseEvent.Resolved>(events.receive())
            advertising.cancel()
            // Lost arrives within the 10 second timeout after the cancel.
            assertEquals(BrowseEvent.Lost("Desk"), events.receive())
            browsing.cancel()
        }
    }
}
