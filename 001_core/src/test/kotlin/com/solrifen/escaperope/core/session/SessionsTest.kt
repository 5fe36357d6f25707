/*
 * Runs SenderSession against an InboundServer over loopback TCP, with real SecureChannel
 * handshakes, file storage in a temporary folder and an in-memory InboundLedger. Each test builds
 * an OutboundTransfer from in-memory Source items, connects and runs it. It then checks the
 * sender's outcome against the receiving side: ledger records, the server's live sessions and the
 * stored files. Source can stall at a set byte offset, which holds a transfer mid-item so a test
 * can cancel, drop or pause it at a known point. Tests wait on flows with first instead of
 * sleeping, and stop cancels the scope and deletes the folder.
 */
package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.DeviceIdentity
import com.solrifen.escaperope.core.crypto.platformCryptoProvider
import com.solrifen.escaperope.core.net.Sockets
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.DeclineReason
import com.solrifen.escaperope.core.protocol.message.Hello
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.message.NotificationPayload
import com.solrifen.escaperope.core.protocol.message.OfferItem
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.shared.files.FileInboundStorage
import com.solrifen.escaperope.shared.transfer.Delivery
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.createTempDirectory
import kotlin.io.path.readBytes
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** SenderSession against InboundServer/ReceiverSession over loopback TCP with the real SecureChannel. */
class SessionsTest {
    private val crypto = platformCryptoProvider()
    /**
     * SupervisorJob keeps one failing server coroutine from cancelling the others in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Port 0 takes any free port, which connect and the raw sockets read back from listener.port.
     */
    private val listener = Sockets.listen(0, InetAddress.getLoopbackAddress())
    private val receiverId = DeviceIdentity.generate(crypto).first
    private val senderId = DeviceIdentity.generate(crypto).first
    private val folder = createTempDirectory()
    private val storage = FileInboundStorage(folder, crypto, NoDelivery)
    private val ledger = InboundLedger(MemoryRecords(), System::currentTimeMillis)
    /**
     * onDeclined completes it, so a test can await the reason the receiver gave.
     */
    private val declined = CompletableDeferred<DeclineReason>()
    /**
     * This is a var so a test can swap the rule, and the server's policy below reads it on each
     * offer.
     */
    private var policy = NewOfferPolicy { _, _, _ -> null }
    private val server: InboundServer = InboundServer(
        scope, listener, crypto, receiverId, { hello("receiver") }, ledger,
        ResumingAdmission(ledger, storage, NewOfferPolicy { p, h, o -> policy.decline(p, h, o) }, { true }, object : TransferLock {
            // server is read only when ifIdle runs, not while this object is built inside server's
            // own initialiser.
            override suspend fun ifIdle(sender: DeviceId, transferId: TransferId, work: suspend () -> Unit) =
                server.ifIdle(sender, transferId, work)
        }),
        onDeclined = { _, _, reason -> declined.complete(reason) },
    ).also { it.start() }

    @AfterTest
    fun stop() {
        scope.cancel()
        listener.close()
        folder.toFile().deleteRecursively()
    }

    private fun hello(name: String) = Hello(name, "linux", "1", 16384, ItemKind.entries.toSet())

    /**
     * The transfer id is 16 random bytes in hex, so each offer is new to the ledger. Items are
     * named f0, f1 and so on, the names the tests read back from folder.
     */
    private fun offer(vararg sizes: Int) = ControlMessage.Offer(
        TransferId.parse(crypto.randomBytes(16).toHexString())!!,
        sizes.mapIndexed { i, size -> OfferItem(ItemKind.File, size.toLong(), "f$i", 1L) },
    )

    private suspend fun connect(transfer: OutboundTransfer): SenderSession {
        // A null from Sockets.connect fails the test through !!.
        val connection = Sockets.connect(InetAddress.getLoopbackAddress().hostAddress, listener.port)!!
        val result = SenderSession.connect(connection, crypto, senderId, hello("sender"), null, transfer, null)
        // Any result other than Ready fails the test with a cast exception.
        return (result as SenderSession.ConnectResult.Ready).session
    }

    /** Waits until the ledger's records pass [check]. */
    private suspend fun ledgerHas(check: (List<InboundRecord>) -> Boolean) = ledger.records.first(check)

    private fun test(block: suspend CoroutineScope.() -> Unit): Unit = runBlocking { withTimeout(30.seconds) { block() } }

    /** The receiving session, once it has [bytes] of its transfer. */
    private suspend fun receiving(bytes: Long = 0): ReceiverSession {
        // Waits for the first non-empty list of live sessions, which must hold exactly one.
        val session = server.transfers.first { it.isNotEmpty() }.single()
        // With bytes = 0, this only waits for the session to reach Receiving.
        session.state.first { it is ReceiverState.Receiving && it.receivedBytes >= bytes }
        return session
    }

    @Test
    fun twoItemsArriveIntact() = test {
        // Random contents make a misplaced or missing byte show up in the file comparison.
        val data = listOf(Random.nextBytes(100_000), Random.nextBytes(40_000))
        val offer = offer(100_000, 40_000)
        assertEquals(OutboundOutcome.Completed, connect(OutboundTransfer(offer, data.map { Source(it) })).run())
        // Waits for the receiver's record to reach Completed before reading the files.
        ledgerHas { it.single().state == InboundRecord.State.Completed }
        data.forEachIndexed { i, bytes -> assertContentEquals(bytes, folder.resolve("f$i").readBytes()) }
    }

    @Test
    fun aDeclineReachesTheSender() = test {
        policy = NewOfferPolicy { _, _, _ -> DeclineReason.Rejected }
        val outcome = connect(OutboundTransfer(offer(10), listOf(Source(ByteArray(10))))).run()
        assertEquals(OutboundOutcome.Declined(DeclineReason.Rejected), outcome)
        // The receiver reports the same reason through onDeclined, and a declined offer leaves no
        // ledger record.
        assertEquals(DeclineReason.Rejected, declined.await())
        assertEquals(emptyList(), ledger.records.value)
    }

    @Test
    fun theReceiverCancels() = test {
        val offer = offer(50_000)
        // Source stops after 20_000 bytes, so the sender stalls there until cancelled and
        // receiving(20_000) sees a known amount.
        val sending = async { connect(OutboundTransfer(offer, listOf(Source(ByteArray(50_000), 20_000)))).run() }
        receiving(20_000)
        // A non-null result means the server found this sender's transfer.
        assertNotNull(server.cancel(senderId.deviceId, offer.transferId) {})
        // The sender sees the cancel as coming from its peer, and the receiver's record stays as
        // Cancelled.
        assertEquals(OutboundOutcome.Cancelled(byPeer = true), sending.await())
        ledgerHas { it.single().state == InboundRecord.State.Cancelled }
    }

    @Test
    fun theSenderCancels() = test {
        val session = connect(OutboundTransfer(offer(50_000), listOf(Source(ByteArray(50_000), 20_000))))
        val sending = async { session.run() }
        receiving(20_000)
        // A local cancel ends run with byPeer = false.
        session.cancel()
        assertEquals(OutboundOutcome.Cancelled(byPeer = false), sending.await())
        // A cancel by the sender drops the record.
        ledgerHas { it.isEmpty() }
    }

    @Test
    fun aDroppedConnectionResumesFromTheHeldPrefix() = test {
        val data = Random.nextBytes(50_000)
        val offer = offer(50_000)
        val first = async { connect(OutboundTransfer(offer, listOf(Source(data, 20_000)))).run() }
        receiving(20_000)
        // Cancelling the sending coroutine ends the connection mid-item. The receiver keeps the
        // 20_000 bytes it holds, and its record stays InProgress.
        first.cancel()
        ledgerHas { it.single().heldBytes == 20_000L && it.single().state == InboundRecord.State.InProgress }

        // The same offer is sent again so the receiver matches it to the held record, and this
        // Source is not gated.
        val again = OutboundTransfer(offer, listOf(Source(data)))
        assertEquals(OutboundOutcome.Completed, connect(again).run())
        // 50_000 minus the 20_000 already held: only the rest is sent.
        assertEquals(30_000, again.bytesSent)
        ledgerHas { it.single().state == InboundRecord.State.Completed }
        assertContentEquals(data, folder.resolve("f0").readBytes())
    }

    @Test
    fun aNinthMovingTransferIsDeclinedBusy() = test {
        // Eight gated transfers each park at 20_000 bytes. Each must show up in server.transfers
        // before the next starts, so the count grows one at a time.
        val moving = (1..8).map { n ->
            async { connect(OutboundTransfer(offer(50_000), listOf(Source(ByteArray(50_000), 20_000)))).run() }
                .also { server.transfers.first { it.size == n } }
        }
        // With eight transfers moving, the ninth is declined as Busy and all eight still count as
        // live.
        val outcome = connect(OutboundTransfer(offer(10), listOf(Source(ByteArray(10))))).run()
        assertEquals(OutboundOutcome.Declined(DeclineReason.Busy), outcome)
        assertEquals(8, server.liveTransferCount)
        moving.forEach { it.cancel() }
    }

    @Test
    fun eachSidePausesAndResumes() = test {
        val data = Random.nextBytes(30_000)
        val transfer = OutboundTransfer(offer(30_000), listOf(Source(data)))
        val id = transfer.offer.transferId
        // The sender holds the transfer before connecting, so it arrives already paused by the
        // sender.
        transfer.hold(TimeSource.Monotonic.markNow(), byMe = true)
        val sending = async { connect(transfer).run() }
        val session = receiving()
        suspend fun paused(here: Boolean, bySender: Boolean) =
            session.state.first { it is ReceiverState.Receiving && it.paused == pausedOrNull(here, bySender) }
        paused(here = false, bySender = true)
        // A transfer paused on either side counts as paused, not as live.
        assertEquals(1, server.pausedTransferCount)
        assertEquals(0, server.liveTransferCount)

        // This side's pause reaches the sender, and holds the transfer after the sender resumes.
        ledger.pauseHere(senderId.deviceId, id, paused = true)
        paused(here = true, bySender = true)
        // The sender sees the receiver's pause as a hold by its peer.
        transfer.holding.first { it.byPeer }
        // After this call the receiver sees only its own pause.
        transfer.hold(TimeSource.Monotonic.markNow(), byMe = false)
        paused(here = true, bySender = false)
        // Clearing the receiver's pause lets the transfer run to Completed.
        ledger.pauseHere(senderId.deviceId, id, paused = false)
        assertEquals(OutboundOutcome.Completed, sending.await())
        ledgerHas { it.single().state == InboundRecord.State.Completed }
        assertContentEquals(data, folder.resolve("f0").readBytes())
    }

    @Test
    fun aFifthHandshakeFromOneAddressClosesTheFirst() = test {
        // Five raw sockets connect and never write, so all five sit in the handshake. soTimeout
        // bounds each read to 5 seconds.
        val sockets = (1..5).map { Socket(InetAddress.getLoopbackAddress(), listener.port).apply { soTimeout = 5_000 } }
        // The silent first one is closed long before its handshake would time out (with its preamble, if it
        // was written before the fifth came); the second still waits.
        assertTrue(sockets.first().getInputStream().readAllBytes().size <= 4)
        // The second socket is still open, so its read hits the 300 ms timeout instead of
        // returning.
        sockets[1].soTimeout = 300
        assertFailsWith<SocketTimeoutException> { sockets[1].getInputStream().readAllBytes() }
        sockets.forEach { it.close() }
    }

    /** An item's bytes; reading stops at [gateAt] until the test ends. */
    private class Source(private val bytes: ByteArray, private val gateAt: Int = bytes.size) : OutboundItem {
        /**
         * Always true, so an open at an offset never finds the item changed.
         */
        override suspend fun isUnchanged() = true

        /**
         * The stream starts at the requested offset, which lets a resumed transfer send only the
         * remainder.
         */
        override suspend fun open(offset: Long): ItemStream = object : ItemStream {
            var at = offset.toInt()

            override suspend fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                // At the gate with bytes left, awaiting a deferred that nothing completes suspends
                // until the coroutine is cancelled.
                if (at == gateAt && at < bytes.size) CompletableDeferred<Unit>().await()
                // Before the gate, reads stop at gateAt, and after it at the end. With gateAt
                // 20_000, a 16384-byte read starting at 16384 returns 3616 bytes.
                val n = minOf(length, (if (at < gateAt) gateAt else bytes.size) - at)
                // With no bytes left, or a requested length of zero, the read returns -1.
                if (n <= 0) return -1
                bytes.copyInto(buffer, offset, at, at + n)
                at += n
                return n
            }

            override fun close() {}
        }
    }
}

/** Records in memory. */
class MemoryRecords : InboundRecordStore {
    /**
     * Keys pair the sender with the transfer id, so the same id from two senders stays apart and
     * save replaces an earlier record.
     */
    private val records = ConcurrentHashMap<Pair<DeviceId, TransferId>, InboundRecord>()

    override suspend fun find(sender: DeviceId, transferId: TransferId) = records[sender to transferId]

    override suspend fun save(record: InboundRecord) {
        records[record.sender to record.transferId] = record
    }

    override suspend fun remove(sender: DeviceId, transferId: TransferId) {
        records.remove(sender to transferId)
    }

    /**
     * toList copies the values as they are at call time.
     */
    override suspend fun all() = records.values.toList()
}

/** Texts and notifications go nowhere. */
object NoDelivery : Delivery {
    override suspend fun text(sender: DeviceId, text: String) {}

    override suspend fun notification(sender: DeviceId, notification: NotificationPayload) {}
}
