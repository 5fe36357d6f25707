/*
 * Exercises SecureChannel end to end over real loopback TCP sockets, with freshly generated device
 * identities on both sides. The handshake helper starts accepting on one side before dialling from
 * the other, and hands back both HandshakeResults so each test can check what each end saw. An
 * optional wrapper around the dialling connection lets a test alter bytes on the wire after the
 * handshake. Every test body runs under a 20-second timeout, so a stuck read fails instead of
 * hanging.
 */
package com.solrifen.escaperope.core.channel

import com.solrifen.escaperope.core.crypto.platformCryptoProvider
import com.solrifen.escaperope.core.net.Sockets
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.RecordHeader
import com.solrifen.escaperope.core.protocol.message.Hello
import com.solrifen.escaperope.core.protocol.message.ItemKind
import java.net.InetAddress
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SecureChannelTest {
    private val crypto = platformCryptoProvider()
    private val loopback = InetAddress.getLoopbackAddress()
    private val server = DeviceIdentity.generate(crypto).first
    private val client = DeviceIdentity.generate(crypto).first

    private fun hello(name: String) = Hello(name, "linux", "1.0", 65536, setOf(ItemKind.File))

    /** Connects [from] to an accepting [to] over loopback TCP; returns the connect and accept results. */
    private suspend fun handshake(
        to: DeviceIdentity,
        from: DeviceIdentity,
        expected: String?,
        wrap: (RawConnection) -> RawConnection = { it },
    ): Pair<HandshakeResult, HandshakeResult> = coroutineScope {
        // Port 0 lets the listener take any free port, which the dialler reads back from
        // listener.port. Accept starts in async first because connect and accept each wait on the
        // other's handshake messages.
        Sockets.listen(0, loopback).use { listener ->
            val accepted = async { SecureChannel.accept(listener.next()!!.connection, crypto, to, hello("server")) }
            // Only the dialling side is wrapped, so tampering touches only what the connecting
            // channel writes.
            val connection = wrap(Sockets.connect(loopback.hostAddress, listener.port)!!)
            SecureChannel.connect(connection, crypto, from, hello("client"), expected) to accepted.await()
        }
    }

    private fun test(body: suspend () -> Unit) = runBlocking { withTimeout(20.seconds) { body() } }

    @Test
    fun handshakeThenRecordsBothWays() = test {
        // The client expects the server's own hex id, so both ends establish.
        val (connected, accepted) = handshake(server, client, server.deviceId.hex)
        val a = assertIs<HandshakeResult.Established>(connected).channel
        val b = assertIs<HandshakeResult.Established>(accepted).channel
        assertEquals(server.deviceId, DeviceId.parse(a.peer.id))
        assertEquals(client.deviceId, b.peer.deviceId)
        assertEquals("server", connected.peerHello.name)
        assertEquals("client", accepted.peerHello.name)
        // Both ends must reach the same handshake hash.
        assertContentEquals(a.handshakeHash, b.handshakeHash)

        val data = ByteArray(65536) { it.toByte() }
        // Four records are queued before b reads anything. b must see them in this order, then
        // EndOfStream once a shuts down its output.
        a.writeControl("{}".encodeToByteArray())
        a.writeData(data)
        a.writePing()
        a.shutdownOutput()
        assertContentEquals("{}".encodeToByteArray(), assertIs<Incoming.Control>(b.read()).plaintext)
        assertContentEquals(data, assertIs<Incoming.Data>(b.read()).bytes)
        assertEquals(Incoming.Ping, b.read())
        assertEquals(Incoming.EndOfStream, b.read())
        // a's output is finished but its input is not, so b can still write back, here bytes 10 to
        // 14 of data.
        b.writeData(data, 10, 5)
        assertContentEquals(data.copyOfRange(10, 15), assertIs<Incoming.Data>(a.read()).bytes)
        a.close()
        b.close()
    }

    @Test
    fun refusesAnUnexpectedPeerAndItself() = test {
        val other = DeviceIdentity.generate(crypto).first
        // The client asks for a third id. Its failure names the id the server actually proved, and
        // the accepting side fails too.
        val (connected, accepted) = handshake(server, client, other.deviceId.hex)
        assertEquals(HandshakeResult.Failed(HandshakeFailure.IdentityMismatch(server.deviceId)), connected)
        assertIs<HandshakeResult.Failed>(accepted)
        // Dialling one's own identity fails with SelfConnection even with no expected id.
        assertEquals(HandshakeResult.Failed(HandshakeFailure.SelfConnection), handshake(server, server, null).first)
    }

    @Test
    fun tamperedRecordLosesTheConnection() = test {
        var tampering: Tampering? = null
        val (connected, accepted) = handshake(server, client, null) { Tampering(it).also { t -> tampering = t } }
        val a = assertIs<HandshakeResult.Established>(connected).channel
        val b = assertIs<HandshakeResult.Established>(accepted).channel
        // Arming only after the handshake leaves the handshake intact and damages only the next
        // record.
        tampering!!.armed = true
        a.writeData(byteArrayOf(1, 2, 3))
        val lost = Incoming.ConnectionLost(Incoming.ConnectionLost.Reason.FailedToOpen)
        // A failed record is final: the second read returns the same ConnectionLost reason rather
        // than reading on.
        assertEquals(lost, b.read())
        assertEquals(lost, b.read())
        a.close()
    }

    @Test
    fun silentPeerTimesOut() = test {
        // The listener never accepts, so the server side sends nothing and the 300 ms handshake
        // timeout gives TimedOut. The port is carried out of use so it can be dialled after the
        // listener has closed.
        val port = Sockets.listen(0, loopback).use { listener ->
            val result = SecureChannel.connect(
                Sockets.connect(loopback.hostAddress, listener.port)!!, crypto, client, hello("client"), null,
                timeout = 300.milliseconds,
            )
            val timedOut = HandshakeFailure.ConnectionLost(HandshakeFailure.ConnectionLost.Reason.TimedOut)
            assertEquals(HandshakeResult.Failed(timedOut), result)
            listener.port
        }
        // With the listener closed, Sockets.connect returns null for the refused port.
        assertNull(Sockets.connect(loopback.hostAddress, port))
    }

    @Test
    fun identityIsDerivedFromItsPrivateKey() {
        val (identity, privateKey) = DeviceIdentity.generate(crypto)
        val id = DeviceIdentity.fromPrivateKey(crypto, privateKey).deviceId
        assertEquals(identity.deviceId, id)
        assertEquals(id, DeviceId.parse(id.hex))
        // "ab".repeat(16) parses in DeviceRegistryTest, so it is the uppercase digits that are
        // refused here.
        assertNull(DeviceId.parse("AB".repeat(16)))
        // The fingerprint is the hex id with spaces added, and the short fingerprint's first group
        // is four characters long.
        assertEquals(id.hex, id.fingerprint.replace(" ", ""))
        assertEquals(4, id.shortFingerprint.indexOf(' '))
    }

    /** Flips a bit in each record body written once [armed]. */
    private class Tampering(private val inner: RawConnection) : RawConnection by inner {
        /**
         * While false, writes pass through unchanged.
         */
        var armed = false

        override suspend fun write(bytes: ByteArray, offset: Int, length: Int) {
            // XOR with 1 flips the lowest bit of the first byte of the write. Writes no longer
            // than a record header pass untouched.
            if (armed && length > RecordHeader.SIZE) bytes[offset] = (bytes[offset].toInt() xor 1).toByte()
            inner.write(bytes, offset, length)
        }
    }
}
