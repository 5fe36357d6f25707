/*
 * Runs several full EscapeRope instances in one process, each with its own data and received
 * folders under a temporary directory. Each instance gets its own supervisor scope, and all scopes
 * are cancelled after every test. Texts delivered to any instance collect in one shared queue.
 * Helpers start an app, look for a peer and send to it, wait for a send to end, and answer the
 * single pending prompt. The tests cover accepted files and text with history on both sides,
 * refusals and declines, suspended receiving, pausing and resuming, and a send held across a
 * restart of the sender.
 */
package com.solrifen.escaperope.shared.app

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.DeclineReason
import com.solrifen.escaperope.core.protocol.message.NotificationPayload
import com.solrifen.escaperope.core.session.SendProgress
import com.solrifen.escaperope.core.session.SendResult
import com.solrifen.escaperope.shared.discovery.InMemoryMdns
import com.solrifen.escaperope.shared.discovery.MdnsServiceAdvertiser
import com.solrifen.escaperope.shared.discovery.MdnsServiceBrowser
import com.solrifen.escaperope.shared.files.FileOutboundItem
import com.solrifen.escaperope.shared.history.Direction
import com.solrifen.escaperope.shared.history.HistoryOutcome
import com.solrifen.escaperope.shared.receiving.ReceivingState
import com.solrifen.escaperope.shared.storage.DocumentStore
import com.solrifen.escaperope.shared.storage.FileDocumentStore
import com.solrifen.escaperope.shared.transfer.Delivery
import com.solrifen.escaperope.shared.transfer.OutgoingContent
import com.solrifen.escaperope.shared.transfer.OutgoingTransfer
import com.solrifen.escaperope.shared.transfer.textContent
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** Two instances on their own data folders, finding each other through in-memory mDNS and sending over loopback TCP. */
class EscapeRopeTest {
    @TempDir
    lateinit var dir: Path
    /**
     * One hub for all instances, so every browser and advertiser made in start sees the others.
     */
    private val mdns = InMemoryMdns()
    /**
     * Filled by every instance's delivery, so a text received by any app lands here.
     */
    private val texts = ConcurrentLinkedQueue<String>()
    /**
     * Each app's scope, used to launch its device search and cancelled by stop.
     */
    private val scopes = HashMap<EscapeRope, CoroutineScope>()
    /**
     * At most one lookForDevices job per app, so repeated sendTo calls reuse the running search.
     */
    private val looking = HashMap<EscapeRope, Job>()

    /**
     * Cancelling each scope stops its app and any search launched in it.
     */
    @AfterTest
    fun stop() = scopes.values.forEach { it.cancel() }

    /**
     * Without records the app starts normally; with records it starts send-only over that store.
     */
    private suspend fun start(name: String, records: DocumentStore? = null): EscapeRope {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Texts go to the shared queue, and notifications are dropped.
        val delivery = object : Delivery {
            override suspend fun text(sender: DeviceId, text: String) { texts += text }
            override suspend fun notification(sender: DeviceId, notification: NotificationPayload) {}
        }
        val desktop = desktopPlatformServices(
            dataDirectory = dir.resolve("$name/data"),
            storage = desktopInboundStorage(dir.resolve("$name/received"), delivery, os = DesktopOs.Linux),
            confirmer = { true },
            appVersion = "1",
            os = DesktopOs.Linux,
            browser = MdnsServiceBrowser(mdns, Random.Default, TimeSource.Monotonic, null),
            advertiser = MdnsServiceAdvertiser(mdns, Random.Default, TimeSource.Monotonic, null),
        )
        // Named, and online whatever interfaces the test's network namespace has.
        val platform = with(desktop) {
            // Every service comes from desktop except name, which resolves to the start parameter
            // because a parameter takes precedence over a receiver member.
            PlatformServices(crypto, secrets, documents, storage, listeners, browser, advertiser, open, confirmer, platform, name, appVersion, accepts, nowMillis)
        }
        val started = if (records == null) EscapeRope.start(scope, platform) else EscapeRope.startSending(scope, platform, records)
        // Any start result other than Ready fails the test with a cast exception.
        return (started as StartResult.Ready).app.also { scopes[it] = scope }
    }

    private suspend fun EscapeRope.sendTo(other: EscapeRope, vararg contents: OutgoingContent): OutgoingTransfer {
        // Starts browsing once per app and leaves it running for later sends.
        looking.getOrPut(this) { scopes.getValue(this).launch { lookForDevices() } }
        // Waits until other appears among nearby devices; single then requires it to be the only
        // device listed.
        val device = nearby.first { devices -> devices.any { it.id == other.deviceId } }.single()
        // Every test sends only to the instance started as B.
        assertEquals("B", device.shown.name)
        return send(device, contents.toList())
    }

    /**
     * Suspends until progress reports Ended, then returns that result.
     */
    private suspend fun OutgoingTransfer.result() = (progress.first { it is SendProgress.Ended } as SendProgress.Ended).result

    /**
     * Requires exactly one pending prompt, then accepts or declines it.
     */
    private suspend fun EscapeRope.answer(accept: Boolean) =
        prompts.pending.first { it.isNotEmpty() }.single().run { if (accept) accept() else decline() }

    private fun file(name: String, bytes: ByteArray) = dir.resolve(name).also { it.writeBytes(bytes) }

    @Test
    fun `A finds B and sends two files, then a text, that B accepts, in both histories`() = runBlocking {
        // Any wait that never completes fails the test after 30 seconds instead of hanging it.
        withTimeout(30.seconds) {
            val b = start("B")
            val a = start("A")
            // 300,000 seeded random bytes, compared byte for byte at B.
            val big = Random(1).nextBytes(300_000)
            val files = a.sendTo(b, FileOutboundItem.of(file("one.txt", "first".encodeToByteArray())), FileOutboundItem.of(file("two.bin", big)))
            b.answer(accept = true)
            assertEquals(SendResult.Completed, files.result())
            // A text stands alone in its offer; sent to B as a known device once nobody looks for devices,
            // browsing comes back while the send waits for B.
            looking.remove(a)!!.cancel()
            a.nearby.first { it.isEmpty() }
            // Waits until trust lists B as confirmed for sending before sending by id; the double
            // bang requires send to return a transfer.
            a.trust.devices.first { devices -> devices.any { it.id == b.deviceId && it.confirmedForSending } }
            val text = a.send(b.deviceId, listOf(textContent("hello")!!))!!
            b.answer(accept = true)
            assertEquals(SendResult.Completed, text.result())
            // Waits for two entries in B's history, both received from A and both completed.
            val received = b.history.entries.first { it.size == 2 }
            assertEquals(listOf(Direction.Received to a.deviceId, Direction.Received to a.deviceId), received.map { it.direction to it.device })
            assertEquals(listOf(HistoryOutcome.Completed, HistoryOutcome.Completed), received.map { it.outcome })
            assertContentEquals("first".encodeToByteArray(), dir.resolve("B/received/one.txt").readBytes())
            assertContentEquals(big, dir.resolve("B/received/two.bin").readBytes())
            assertEquals(listOf("hello"), texts.toList())
            val recorded = a.history.entries.first { it.size == 2 }
            assertEquals(listOf(Direction.Sent to b.deviceId, Direction.Sent to b.deviceId), recorded.map { it.direction to it.device })
            assertEquals(listOf(HistoryOutcome.Completed, HistoryOutcome.Completed), recorded.map { it.outcome })
            // A's entry keeps the name B showed.
            assertEquals("B", recorded.first().deviceName)
            // The first two ended sends are both Completed.
            val ended = a.endedTransfers().take(2).toList()
            assertEquals(listOf<SendResult?>(SendResult.Completed, SendResult.Completed), ended.map { it.sent })
            a.cancelSending() // returns once every send in the list has ended
            // A send-only instance on A's records, and another device adopting them, take over its trust and history.
            val records = FileDocumentStore(dir.resolve("A/data/documents"))
            val sendOnly = start("C", records)
            // D starts on its own records and then adopts A's.
            val adopting = start("D").also { it.adopt(records) }
            for (other in listOf(sendOnly, adopting)) {
                assertEquals(true, other.trust.isConfirmedForSending(b.deviceId))
                // Both see A's history entries exactly as A recorded them.
                assertEquals(recorded, other.history.entries.value)
            }
            // Started on records alone, C is not receiving.
            assertEquals(ReceivingState.Off, sendOnly.receiving.value)
        }
    }

    @Test
    fun `an unknown sender is refused with known devices only, an offer can be declined, and receiving suspended`() = runBlocking<Unit> {
        withTimeout(30.seconds) {
            val b = start("B")
            val a = start("A")
            // A is not yet known to B here, so A's first text is refused as NotAllowed without any
            // prompt being answered.
            b.settings.update { it.copy(knownDevicesOnly = true) }
            assertEquals(SendResult.Declined(DeclineReason.NotAllowed), a.sendTo(b, textContent("no")!!).result())
            b.settings.update { it.copy(knownDevicesOnly = false) }
            // With the setting off again, B prompts, and this time the prompt is declined.
            val declined = a.sendTo(b, textContent("maybe")!!)
            b.answer(accept = false)
            assertEquals(SendResult.Declined(DeclineReason.Rejected), declined.result())
            // Neither the refused text nor the declined one reached delivery.
            assertEquals(emptyList<String>(), texts.toList())
            assertEquals(HistoryOutcome.Declined, a.history.entries.first { it.size == 2 }.first().outcome)
            // Receiving steps out while suspended, and comes back.
            b.suspendReceiving(true)
            // The state is awaited rather than read, so the check holds even if the change follows
            // the call.
            b.receiving.first { it == ReceivingState.Off }
            b.suspendReceiving(false)
            b.receiving.first { it is ReceivingState.On }
        }
    }

    @Test
    fun `a send paused and resumed goes on, and one held is restored after A restarts and waits at B until cancelled`() = runBlocking<Unit> {
        withTimeout(30.seconds) {
            val b = start("B")
            val a = start("A")
            val resumed = a.sendTo(b, textContent("later")!!)
            resumed.pause()
            // A paused the send itself, so paused reports byMe.
            assertEquals(true, resumed.paused.first { it != null }!!.byMe)
            // The pause also shows in A's list of active transfers.
            a.activeTransfers().first { shown -> shown.any { it.status is ActiveTransfer.Status.Paused } }
            resumed.resume()
            resumed.paused.first { it == null }
            // B's prompt is answered only after resuming, and the text then completes.
            b.answer(accept = true)
            assertEquals(SendResult.Completed, resumed.result())
            assertEquals(listOf("later"), texts.toList())

            // Kept on disk so the same path can be offered again after the restart.
            val heldFile = file("held.bin", ByteArray(1000))
            val held = a.sendTo(b, FileOutboundItem.of(heldFile))
            val prompt = b.prompts.pending.first { it.isNotEmpty() }.single()
            // A pauses before B accepts, so after accepting B sees the pause as byPeer.
            held.pause()
            held.paused.first { it?.byMe == true }
            prompt.accept()
            b.activeTransfers().first { shown -> shown.any { (it.status as? ActiveTransfer.Status.Paused)?.byPeer == true } }
            val document = dir.resolve("A/data/documents/held-sends.json")
            // Polls every 20 ms until A has written the held transfer's id into held-sends.json,
            // so the restarted A can find it.
            while (!document.exists() || !Files.readString(document).contains(held.offer.transferId.hex)) delay(20.milliseconds)
            // Removes and cancels A's scope, so stop will not cancel it again, then starts a new A
            // on the same folders.
            scopes.remove(a)!!.cancel()
            val restarted = start("A")
            // The same data folder yields the same device id.
            assertEquals(a.deviceId, restarted.deviceId)
            val entry = restarted.history.entries.value.first { it.transferId == held.offer.transferId }
            // The held send returns in A's history as a sent entry with outcome Paused.
            assertEquals(Direction.Sent to HistoryOutcome.Paused, entry.direction to entry.outcome)
            // B keeps what the lost sender left waiting, and can pause and cancel it.
            assertEquals(true, b.waitingTransfers().first { it.isNotEmpty() }.single().paused?.byPeer)
            val id = held.offer.transferId
            // pauseIncoming and cancelIncoming return true here, having found the transfer by
            // sender and id.
            assertEquals(true, b.pauseIncoming(a.deviceId, id))
            b.waitingTransfers().first { it.single().paused?.byMe == true }
            assertEquals(true, b.cancelIncoming(a.deviceId, id))
            b.waitingTransfers().first { it.isEmpty() }
            // Cancelling at B records the transfer as Cancelled in B's history.
            assertEquals(HistoryOutcome.Cancelled, b.history.entries.value.first { it.transferId == id }.outcome)
            // The same file sent again takes over the hold A kept across the restart, and its entry.
            val again = restarted.send(b.deviceId, listOf(FileOutboundItem.of(heldFile)))!!
            // The new send starts out paused by A, carrying over the kept hold.
            assertEquals(true, again.paused.first { it != null }!!.byMe)
            restarted.history.entries.first { entries -> entries.none { it.transferId == id } }
        }
    }
}
