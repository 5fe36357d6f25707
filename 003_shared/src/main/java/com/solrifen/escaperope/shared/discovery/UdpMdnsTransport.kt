package com.solrifen.escaperope.shared.discovery

import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.StandardProtocolFamily
import java.net.StandardSocketOptions
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.MembershipKey
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException

/**
 * A [MdnsTransport] speaking UDP on the multicast group 224.0.0.251:5353, over one
 * channel joined to the group on every multicast-capable interface.
 *
 * Each send fans out to [links], one multicast datagram per joined interface.
 */
class UdpMdnsTransport(private val io: CoroutineDispatcher = Dispatchers.IO) : MdnsTransport {
    private val group = InetAddress.getByAddress(byteArrayOf(224.toByte(), 0, 0, 251.toByte()))
    private val channel: DatagramChannel = open()

    private val memberships = HashMap<String, MembershipKey>()
    private val received = Channel<ByteArray>(RECEIVE_QUEUE)

    @Volatile
    override var links: List<MdnsLink> = emptyList()
        private set

    init {
        try {
            refresh()
        } catch (error: IOException) {
            // Without this close the bound port would stay held after a failed construction.
            channel.close()
            throw error
        }
        // The blocking receive loop runs on its own daemon thread.
        thread(name = "mdns-receive", isDaemon = true) { receiveUntilClosed() }
    }

    private fun open(): DatagramChannel {
        val channel = DatagramChannel.open(StandardProtocolFamily.INET)
        try {
            channel.setOption(StandardSocketOptions.SO_REUSEADDR, true)
            // Share the port with other listeners where the platform supports it.
            if (StandardSocketOptions.SO_REUSEPORT in channel.supportedOptions()) {
                channel.setOption(StandardSocketOptions.SO_REUSEPORT, true)
            }
            // Binding to the wildcard address on 5353 receives the group's traffic on every joined
            // interface.
            channel.bind(InetSocketAddress(PORT))
            // A TTL of 255 is the largest a multicast datagram can carry.
            channel.setOption(StandardSocketOptions.IP_MULTICAST_TTL, MULTICAST_TTL)
            // Loopback on, so this host hears its own datagrams.
            channel.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true)
        } catch (error: IOException) {
            channel.close()
            throw error
        } catch (error: UnsupportedOperationException) {
            channel.close()
            // An unsupported option is reported as an IOException, so callers handle one failure
            // type.
            throw IOException(error)
        }
        return channel
    }

    @Synchronized
    override fun refresh(): Boolean {
        val interfaces = usableInterfaces()
        val usable = interfaces.map { (_, link) -> link }
        val present = usable.map { it.name }.toSet()

        // A lost link takes its membership with it.
        (memberships.keys - present).forEach { name -> memberships.remove(name)?.drop() }

        for ((networkInterface, link) in interfaces) {
            val membership = memberships[link.name]
            // A membership that is no longer valid is joined again, so a refresh can recover a
            // link whose membership was dropped.
            if (membership == null || !membership.isValid) {
                try {
                    memberships[link.name] = channel.join(group, networkInterface)
                } catch (error: IOException) {
                    // A link that cannot join is left out of [links].
                }
            }
        }

        // Only links holding a membership are published, in the order the interfaces were listed.
        val joined = usable.filter { it.name in memberships }
        // The result is true only when the published list differs from the previous one, so
        // callers can tell whether the link set changed.
        val changed = joined != links
        links = joined
        return changed
    }

    private fun usableInterfaces(): List<Pair<NetworkInterface, MdnsLink>> = try {
        NetworkInterface.networkInterfaces().toList()
            .mapNotNull { networkInterface ->
                if (!networkInterface.isUp || networkInterface.isPointToPoint || !networkInterface.supportsMulticast()) {
                    return@mapNotNull null
                }
                val addresses = networkInterface.inetAddresses.toList()
                val ipv4 = addresses.filterIsInstance<Inet4Address>().map { it.address }
                // Link-local and loopback IPv6 addresses are not advertised.
                val ipv6 = addresses.filterIsInstance<Inet6Address>()
                    .filterNot { it.isLinkLocalAddress || it.isLoopbackAddress }
                    .map { it.address }
                // An interface with no IPv4 address is skipped, since the group joined is IPv4
                // only.
                if (ipv4.isEmpty()) null else networkInterface to MdnsLink(networkInterface.name, ipv4, ipv6)
            }
    } catch (error: IOException) {
        // Interfaces that cannot be listed yield no links.
        emptyList()
    }

    private fun receiveUntilClosed() {
        val buffer = ByteBuffer.allocate(MAX_PACKET)
        try {
            while (true) {
                buffer.clear()
                // A sender address that is not an InetSocketAddress is skipped without reading the
                // buffer.
                val from = channel.receive(buffer) as? InetSocketAddress ?: continue
                // Only datagrams sent from the mDNS port are accepted.
                if (from.port != PORT) continue
                // Flip limits the read to the bytes just received, so a datagram longer than
                // MAX_PACKET arrives cut to 9000 bytes.
                buffer.flip()
                val bytes = ByteArray(buffer.remaining())
                buffer.get(bytes)
                // trySend drops the datagram when RECEIVE_QUEUE entries are already waiting, so a
                // slow reader never blocks the receive thread.
                received.trySend(bytes)
            }
        } catch (error: IOException) {
            // Closing the channel makes receive throw, which ends the loop, and the queue is then
            // closed with that error so waiting callers fail instead of hanging.
            received.close(error)
        }
    }

    override suspend fun receive(): ByteArray = try {
        received.receive()
    } catch (error: ClosedReceiveChannelException) {
        // Once the queue is closed, every later call fails with an IOException.
        throw IOException("the multicast DNS socket is closed", error)
    }

    /**
     * Each link gets its own payload from message; a null payload skips that link. Holding the
     * monitor keeps refresh from changing links or memberships while IP_MULTICAST_IF is switched
     * between sends.
     */
    override suspend fun send(message: (MdnsLink) -> ByteArray?) = withContext(io) {
        synchronized(this@UdpMdnsTransport) {
            for (link in links) {
                try {
                    val bytes = message(link) ?: continue
                    val networkInterface = NetworkInterface.getByName(link.name) ?: continue
                    // Select the outgoing interface before each datagram.
                    channel.setOption(StandardSocketOptions.IP_MULTICAST_IF, networkInterface)
                    channel.send(ByteBuffer.wrap(bytes), InetSocketAddress(group, PORT))
                } catch (error: IOException) {
                    // One link failing must not cost the others their datagram.
                }
            }
        }
    }

    /**
     * Closing the channel also stops the receive thread, since its blocked receive then fails.
     */
    override fun close() {
        try {
            channel.close()
        } catch (error: IOException) {
            // ignored
        }
    }

    private companion object {
        const val PORT = 5353

        const val MULTICAST_TTL = 255

        /** Size of the receive buffer. */
        const val MAX_PACKET = 9000

        /** Capacity of the queue of received datagrams. */
        const val RECEIVE_QUEUE = 256
    }
}
