/*
 * Tests TransferSender end to end against a real InboundServer that listens on loopback and
 * answers as the other device. Each test builds a sender from connector candidates and an Item
 * whose read hook can pause, drop or watch the send partway through. run drives sender.run while
 * an optional during block acts at the same time, and the result is checked against the bytes that
 * Stored received. The answer field sets how the server's Admission decides, and close cancels the
 * server and frees the port after each test.
 */
package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.DeviceIdentity
import com.solrifen.escaperope.core.channel.HandshakeFailure
import com.solrifen.escaperope.core.channel.Peer
import com.solrifen.escaperope.core.channel.RawConnection
import com.solrifen.escaperope.core.crypto.platformCryptoProvider
import com.solrifen.escaperope.core.net.Sockets
import com.solrifen.escaperope.core.protocol.RetrySchedule
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.DeclineReason
import com.solrifen.escaperope.core.protocol.message.HeldItem
import com.solrifen.escaperope.core.protocol.message.Hello
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.message.OfferItem
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.core.protocol.DeviceId as Id
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.security.MessageDigest
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class TransferSenderTest {
    private val crypto = platformCryptoProvider()
    private val hello = Hello("t", "linux", "1", 16 * 1024, setOf(ItemKind.File))
    private val me = DeviceIdentity.generate(crypto).first
    private val them = DeviceIdentity.generate(crypto).first
    private val host = InetAddress.getLoopbackAddress().hostAddress
    /**
     * SupervisorJob keeps one failing server coroutine from cancelling the others; close cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Port 0 lets the system pick a free port, which the tests read back as listener.port.
     */
    private val listener = Sockets.listen(0, InetAddress.getLoopbackAddress())
    /**
     * The fixed seed gives the same 200,000 bytes on every run, more than the 64 KiB mark where
     * the pause test acts.
     */
    private val data = Random(7).nextBytes(200_000)
    private val stored = Stored()
    /**
     * Admission reads this on each offer, so a test that replaces it before sending makes the
     * receiver decline or never answer.
     */
    private var answer: suspend () -> Decision = { Decision.Accept(stored) }

    init {
        // Records live only in memory, so each test instance starts with none.
        val ledger = InboundLedger(Records(), System::currentTimeMillis)
        // The server proves them and answers with hello for the life of the test instance.
        InboundServer(scope, listener, crypto, them, { hello }, ledger, object : Admission {
            override suspend fun decide(peer: Peer, peerHello: Hello, offer: ControlMessage.Offer) = answer()
        }).start()
    }

    @AfterTest
    fun close() {
        scope.cancel()
        listener.close()
    }

    /** Receives into memory; what it holds is offered back on a resume. */
    private class Stored : InboundTransfer {
        val bytes = ByteArrayOutputStream()
        val begins = ArrayList<Long>()
        val pausedBySender = CompletableDeferred<Unit>()
        /**
         * What arrived is offered as one partial item at index 0, with the SHA-256 hex of those
         * bytes; with nothing held it offers nothing.
         */
        override suspend fun held(): List<HeldItem> = synchronized(bytes) {
            if (bytes.size() == 0) emptyList()
            else listOf(HeldItem.Partial(0, bytes.size().toLong(), MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()).toHexString()))
        }
        /**
         * The held bytes are cut to offset so the resumed write continues there, and the offset is
         * recorded so a test can see where the resume began.
         */
        override suspend fun begin(index: Int, offset: Long) = synchronized(bytes) {
            begins += offset
            val kept = bytes.toByteArray().copyOf(offset.toInt())
            bytes.reset()
            bytes.write(kept)
        }
        override suspend fun append(bytes: ByteArray) = synchronized(this.bytes) { this.bytes.write(bytes) }
        override suspend fun store(index: Int) {}
        override suspend fun end(outcome: InboundOutcome) {}
        /**
         * Only a pause completes the deferred; a later complete does nothing, so repeated pauses
         * are harmless.
         */
        override suspend fun pausedBySender(paused: Boolean) { if (paused) pausedBySender.complete(Unit) }
    }

    private class Records : InboundRecordStore {
        private val all = HashMap<Pair<Id, TransferId>, InboundRecord>()
        /**
         * Keys pair sender with transfer id, so saving the same pair again replaces the record.
         */
        override suspend fun find(sender: Id, transferId: TransferId) = all[sender to transferId]
        override suspend fun save(record: InboundRecord) { all[record.sender to record.transferId] = record }
        override suspend fun remove(sender: Id, transferId: TransferId) { all.remove(sender to transferId) }
        override suspend fun all() = all.values.toList()
    }

    /** The item's bytes; [onRead] sees each read's position first. */
    private inner class Item(val onRead: suspend (Long) -> Unit = {}) : OutboundItem {
        override suspend fun isUnchanged() = true
        override suspend fun open(offset: Long) = object : ItemStream {
            var at = offset.toInt()
            override suspend fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                // -1 marks the end once every byte has been handed out.
                if (at == data.size) return -1
                // The hook runs before the copy, so it sees the position of the bytes about to go
                // out, and a hook that suspends holds the send.
                onRead(at.toLong())
                // At 196,608 with a length of 16,384, only 3,392 bytes are left, so the count is
                // 3,392.
                val count = minOf(length, data.size - at)
                data.copyInto(buffer, offset, at, at + count)
                at += count
                return count
            }
            override fun close() {}
        }
    }

    /**
     * Defaults to the live server; a closed port gives a candidate whose connect fails.
     */
    private fun open(port: Int = listener.port) = Candidate { Sockets.connect(host, port) }

    private fun connector(vararg candidates: Candidate) = object : Connector {
        override suspend fun candidates() = candidates.toList()
    }

    /**
     * Offers one file item of data.size bytes under a fixed transfer id; expected is the identity
     * the receiver must prove, them by default.
     */
    private fun sender(
        connector: Connector,
        item: Item = Item(),
        timing: RetrySchedule.Timing = RetrySchedule.Timing.standard,
        expected: Id = them.deviceId,
    ) =
        TransferSender(
            OutboundTransfer(
                ControlMessage.Offer(TransferId.parse("0123456789abcdef0123456789abcdef")!!, listOf(OfferItem(ItemKind.File, data.size.toLong(), "a"))),
                listOf(item),
            ),
            connector, crypto, me, hello, expected, null, retryTiming = timing, random = Random(1),
        )

    /**
     * async lets during act while the send runs, and the timeout turns a hang into a test failure.
     */
    private fun run(sender: TransferSender, during: suspend () -> Unit = {}): SendResult = runBlocking {
        withTimeout(20.seconds) {
            val result = async { sender.run() }
            during()
            result.await()
        }
    }

    @Test
    fun `a send lands and shows it was accepted`() {
        lateinit var sender: TransferSender
        var shown: SendProgress? = null
        // Each read overwrites shown, so it ends up holding the progress seen at the last read.
        sender = sender(SingleConnector { Sockets.connect(host, listener.port) }, Item { shown = sender.progress.value })
        assertEquals(SendResult.Completed, run(sender))
        assertContentEquals(data, stored.bytes.toByteArray())
        assertTrue(sender.recipientAccepted.value)
        assertTrue(shown.let { it is SendProgress.Connected && it.state is SenderState.Sending })
    }

    @Test
    fun `a failing first candidate gives way to the second`() {
        // Binding port 0 and then closing it leaves a port where nothing listens.
        val closed = Sockets.listen(0, InetAddress.getLoopbackAddress()).run { port.also { close() } }
        assertEquals(SendResult.Completed, run(sender(connector(open(closed), open()))))
        assertContentEquals(data, stored.bytes.toByteArray())
    }

    @Test
    fun `a paused send dropped meanwhile resumes from the bytes held`() {
        // Captures the connection the first candidate opened so the test can drop it later.
        val first = CompletableDeferred<RawConnection>()
        lateinit var sender: TransferSender
        var paused = false
        sender = sender(
            connector(Candidate { Sockets.connect(host, listener.port)?.also { first.complete(it) } }),
            // The pump holds until the receiver has heard of the pause, so the pause lands mid-send.
            Item { at -> if (at >= 64 * 1024 && !paused) { paused = true; sender.pause(); stored.pausedBySender.await() } },
        )
        // Waits until the receiver hears of the pause, checks that the pause is ours alone, drops
        // the connection, waits for Waiting and then resumes.
        val result = run(sender) {
            stored.pausedBySender.await()
            assertEquals(Paused(byMe = true, byPeer = false), sender.paused.value)
            first.await().close()
            sender.progress.first { it == SendProgress.Waiting }
            sender.resume()
        }
        assertEquals(SendResult.Completed, result)
        assertContentEquals(data, stored.bytes.toByteArray())
        // A last begin above zero shows the resume started from the held bytes rather than from
        // the start.
        assertTrue(stored.begins.last() > 0)
    }

    @Test
    fun `a receiver proving another identity cannot be verified`() {
        // The server proves them while the sender expects me, so the mismatch carries them.
        val sender = sender(connector(open()), expected = me.deviceId)
        assertEquals(SendResult.CouldNotVerify, run(sender))
        assertEquals(HandshakeFailure.IdentityMismatch(them.deviceId), sender.lastHandshakeFailure)
    }

    @Test
    fun `a cancel while the receiver decides ends the send`() {
        val asked = CompletableDeferred<Unit>()
        // The fresh deferred is never completed, so the decision never comes; asked tells the test
        // that the offer has reached Admission.
        answer = { asked.complete(Unit); CompletableDeferred<Decision>().await() }
        val sender = sender(connector(open()))
        assertEquals(SendResult.Cancelled(false), run(sender) { asked.await(); sender.cancel() })
    }

    @Test
    fun `a receiver's decline ends the send`() {
        answer = { Decision.Decline(DeclineReason.Rejected) }
        val sender = sender(connector(open()))
        assertEquals(SendResult.Declined(DeclineReason.Rejected), run(sender))
        assertTrue(!sender.recipientAccepted.value)
    }

    @Test
    fun `a dropped send gives up once no candidate has answered for the schedule's attempts`() {
        var opens = 0
        lateinit var connection: RawConnection
        val sender = sender(
            connector(Candidate { if (opens++ == 0) Sockets.connect(host, listener.port)?.also { connection = it } else null }),
            Item { at -> if (at > 0) connection.close() },
            RetrySchedule.Timing.standard.fasterBy(1000),
        )
        assertEquals(SendResult.Interrupted, run(sender))
        // One open that connected plus 30 that returned null.
        assertEquals(31, opens)
    }
}
