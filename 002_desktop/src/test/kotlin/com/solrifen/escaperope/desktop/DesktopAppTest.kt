package com.solrifen.escaperope.desktop

import com.solrifen.escaperope.core.discovery.Endpoint
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.NotificationPayload
import com.solrifen.escaperope.shared.app.EscapeRope
import com.solrifen.escaperope.shared.app.NearbyDevice
import com.solrifen.escaperope.shared.app.PlatformServices
import com.solrifen.escaperope.shared.app.StartResult
import com.solrifen.escaperope.shared.app.desktopInboundStorage
import com.solrifen.escaperope.shared.app.desktopPlatformServices
import com.solrifen.escaperope.shared.files.FileOutboundItem
import com.solrifen.escaperope.shared.identity.FileSecretStore
import com.solrifen.escaperope.shared.receiving.ReceivingState
import com.solrifen.escaperope.shared.transfer.Delivery
import java.net.NetworkInterface
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class DesktopAppTest {
    @TempDir
    lateinit var temp: Path

    /**
     * Written from the apps' threads while the test polls it, hence a copy-on-write list.
     */
    private val told = CopyOnWriteArrayList<String>()
    /**
     * Every desktop started here is closed after each test.
     */
    private val started = mutableListOf<DesktopApp>()

    private fun desktop(name: String): DesktopApp {
        val data = temp.resolve(name)
        val downloads = Files.createDirectories(temp.resolve("$name-downloads"))
        // The notifier records only titles; a test waits for any title to appear.
        return DesktopApp(data, downloads, "test", { title, _ -> told += title }, null, FileSecretStore(data.resolve("identity.key")))
            .also { started += it; it.start() }
    }

    /**
     * Waits at most 30 s for start-up to leave Starting, whatever state it ends in.
     */
    private suspend fun DesktopApp.started(): AppState = withTimeout(30.seconds) { state.first { it != AppState.Starting } }

    private suspend fun DesktopApp.app(): EscapeRope = assertIs<AppState.Ready>(started()).app

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun close() {
        // Desktops close before the shared scope is cancelled.
        started.forEach(DesktopApp::close)
        scope.cancel()
    }

    /** A plain app as the sender: the desktop's network monitor sees no network where only loopback is up. */
    private suspend fun sender(): EscapeRope {
        val quiet = object : Delivery {
            override suspend fun text(sender: DeviceId, text: String) {}
            override suspend fun notification(sender: DeviceId, notification: NotificationPayload) {}
        }
        // The sender keeps its data under "a" and its received files under "a-in", and its
        // confirmer always agrees.
        val desktop = desktopPlatformServices(temp.resolve("a"), desktopInboundStorage(temp.resolve("a-in"), quiet), { true }, "test")
        val online = with(desktop) {
            // The same desktop services, with the device named "A".
            PlatformServices(crypto, secrets, documents, storage, listeners, browser, advertiser, open, confirmer, platform, "A", appVersion, accepts, nowMillis)
        }
        return assertIs<StartResult.Ready>(EscapeRope.start(scope, online)).app
    }

    @Test
    fun `a started desktop receives a file sent by address into its chosen folder, tells of it, and does not send an unreadable file`() = runBlocking {
        // Receiving advertises over mDNS on every interface but loopback: there must be none here.
        check(NetworkInterface.networkInterfaces().noneMatch { it.isUp && !it.isLoopback }) { "run with only loopback" }
        val b = desktop("b")
        val receiver = b.app()
        val chosen = Files.createDirectories(temp.resolve("chosen"))
        b.receiveFolder.choose(chosen)
        // The sender connects by address, so the port is taken from receiving once it is on.
        val port = withTimeout(10.seconds) { receiver.receiving.filterIsInstance<ReceivingState.On>().first().port }
        val file = Files.writeString(temp.resolve("note.txt"), "hello")

        withTimeout(30.seconds) {
            sender().send(Endpoint("127.0.0.1", port), listOf(FileOutboundItem.of(file)))
            // Nothing is written until B accepts its one pending offer. A told title then marks
            // the file as received.
            receiver.prompts.pending.first { it.isNotEmpty() }.single().accept()
            while (told.isEmpty()) delay(50)
        }
        assertEquals("hello", Files.readString(chosen.resolve("note.txt")))
        // A file that can't be read is told of, and nothing is sent.
        val unreadable = CompletableDeferred<Unit>()
        // B sends to itself, as a nearby device built from its own trust entry.
        val self = NearbyDevice(receiver.deviceId, null, receiver.trust.present(receiver.deviceId, "B", "B"))
        // The path does not exist, so the last lambda must run.
        b.send(receiver, self, DesktopContent.Files(listOf(temp.resolve("gone.txt")))) { unreadable.complete(Unit) }
        withTimeout(10.seconds) { unreadable.await() }
        // The choice is remembered in the data directory.
        assertEquals(chosen, ReceiveFolder(temp.resolve("b/receive-folder"), temp).current())
    }

    @Test
    fun `a damaged identity key starts with no identity, tells of an empty clipboard, and handed content waits for the panel`() = runBlocking {
        // Five bytes the key store cannot use, so start-up ends in NoIdentity.
        Files.write(Files.createDirectories(temp.resolve("c")).resolve("identity.key"), ByteArray(5))
        val c = desktop("c")
        assertEquals(AppState.NoIdentity, c.started())

        // An empty clipboard is told of.
        c.paste(null)
        withTimeout(10.seconds) { while (told.isEmpty()) delay(50) }

        val content = DesktopContent.Text("hi")
        // Handing content opens the panel and queues the content for it.
        c.hand(content)
        assertTrue(c.panelOpen.value)
        assertSame(content, c.handedIn.first())
    }
}
