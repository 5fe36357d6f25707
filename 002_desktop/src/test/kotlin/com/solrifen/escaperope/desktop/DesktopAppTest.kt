package com.solrifen.escaperope.desktop

import com.solrifen.escaperope.core.discovery.Endpoint
import com.solrifen.escaperope.shared.app.EscapeRope
import com.solrifen.escaperope.shared.files.FileOutboundItem
import com.solrifen.escaperope.shared.identity.FileSecretStore
import com.solrifen.escaperope.shared.receiving.ReceivingState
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class DesktopAppTest {
    @TempDir
    lateinit var temp: Path

    private val told = CopyOnWriteArrayList<String>()
    private val started = mutableListOf<DesktopApp>()

    private fun desktop(name: String): DesktopApp {
        val data = temp.resolve(name)
        val downloads = Files.createDirectories(temp.resolve("$name-downloads"))
        return DesktopApp(data, downloads, "test", { title, _ -> told += title }, null, FileSecretStore(data.resolve("identity.key")))
            .also { started += it; it.start() }
    }

    private suspend fun DesktopApp.started(): AppState = withTimeout(30.seconds) { state.first { it != AppState.Starting } }

    private suspend fun DesktopApp.app(): EscapeRope = assertIs<AppState.Ready>(started()).app

    @AfterTest
    fun close() = started.forEach(DesktopApp::close)

    @Test
    fun `two started instances send a file by address, and both tell of it`() = runBlocking {
        // Receiving advertises over mDNS on every interface but loopback: there must be none here.
        check(NetworkInterface.networkInterfaces().noneMatch { it.isUp && !it.isLoopback }) { "run with only loopback" }
        val a = desktop("a")
        val b = desktop("b")
        val sender = a.app()
        val receiver = b.app()
        val port = withTimeout(10.seconds) { receiver.receiving.filterIsInstance<ReceivingState.On>().first().port }
        val file = Files.writeString(temp.resolve("note.txt"), "hello")

        withTimeout(30.seconds) {
            val answering = launch { a.confirmations.pending.collect { it.forEach { asked -> asked.confirm() } } }
            sender.send(Endpoint("127.0.0.1", port), listOf(FileOutboundItem.of(file)))
            receiver.prompts.pending.first { it.isNotEmpty() }.single().accept()
            val landed = temp.resolve("b-downloads/note.txt")
            while (!Files.exists(landed) || told.size < 2) delay(50)
            assertEquals("hello", Files.readString(landed))
            answering.cancel()
        }
    }

    @Test
    fun `a damaged identity key starts with no identity, and handed content waits for the panel`() = runBlocking {
        Files.write(Files.createDirectories(temp.resolve("c")).resolve("identity.key"), ByteArray(5))
        val c = desktop("c")
        assertEquals(AppState.NoIdentity, c.started())

        val content = DesktopContent.Text("hi")
        c.hand(content)
        assertTrue(c.panelOpen.value)
        assertSame(content, c.handedIn.first())
    }
}
