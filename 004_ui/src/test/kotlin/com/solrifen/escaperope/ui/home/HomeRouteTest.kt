/*
 * Drives the real home screen end to end. Each test starts one or more full EscapeRope apps, each
 * on its own temporary folders, joined through an in-memory mDNS bus. HomeRoute is rendered for
 * the first app, with TestHost standing in for the desktop. Tests find nodes by the localized
 * strings that s() resolves, poll with a 20-second waitUntil, and check the results in settings,
 * history, trust, the host's inbox and calls, delivered texts or received files. Apps run on the
 * shared scope, which is cancelled and joined after each test.
 */
package com.solrifen.escaperope.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.message.NotificationPayload
import com.solrifen.escaperope.core.protocol.message.OfferItem
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.shared.app.DesktopOs
import com.solrifen.escaperope.shared.app.EscapeRope
import com.solrifen.escaperope.shared.app.NearbyDevice
import com.solrifen.escaperope.shared.app.PlatformServices
import com.solrifen.escaperope.shared.app.StartResult
import com.solrifen.escaperope.shared.app.desktopInboundStorage
import com.solrifen.escaperope.shared.app.desktopPlatformServices
import com.solrifen.escaperope.shared.discovery.MdnsLink
import com.solrifen.escaperope.shared.discovery.MdnsServiceAdvertiser
import com.solrifen.escaperope.shared.discovery.MdnsServiceBrowser
import com.solrifen.escaperope.shared.discovery.MdnsTransport
import com.solrifen.escaperope.shared.files.FileOutboundItem
import com.solrifen.escaperope.shared.history.Direction
import com.solrifen.escaperope.shared.history.HistoryOutcome
import com.solrifen.escaperope.shared.transfer.Delivery
import com.solrifen.escaperope.shared.transfer.OutgoingContent
import com.solrifen.escaperope.shared.transfer.SendConfirmer
import com.solrifen.escaperope.shared.transfer.textContent
import com.solrifen.escaperope.ui.components.LocalDesktopLayout
import com.solrifen.escaperope.ui.questions.SendConfirmations
import com.solrifen.escaperope.ui.resources.*
import com.solrifen.escaperope.ui.sheets.ToSend
import com.solrifen.escaperope.ui.theme.EscapeRopeTheme
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** mDNS between the instances of one test, in memory; every address is loopback. */
private class MdnsBus {
    /**
     * Transports that are open and not yet closed. Copy-on-write lets one app iterate the list to
     * send while another opens or closes a transport.
     */
    private val open = CopyOnWriteArrayList<Transport>()
    /**
     * A single link named lo whose only address is 127.0.0.1. Every transport reports this same
     * link.
     */
    private val link = MdnsLink("lo", listOf(byteArrayOf(127, 0, 0, 1)), emptyList())

    fun open(): MdnsTransport = Transport().also { open += it }

    inner class Transport : MdnsTransport {
        /**
         * The channel is unlimited and never closed, so trySend from another transport never drops
         * a message.
         */
        private val inbox = Channel<ByteArray>(Channel.UNLIMITED)
        override val links get() = listOf(link)
        override fun refresh() = false
        /**
         * Suspends until a message arrives, so this transport never returns null.
         */
        override suspend fun receive(): ByteArray? = inbox.receive()
        override suspend fun send(message: (MdnsLink) -> ByteArray?) {
            // The message builder gets the loopback link and may return null, in which case
            // nothing is sent.
            val bytes = message(link) ?: return
            // Delivers to every other open transport and never back to the sender, so an app does
            // not hear its own announcements.
            open.forEach { if (it !== this) it.inbox.trySend(bytes) }
        }
        override fun close() {
            // Once closed, the transport gets no further messages.
            open -= this
        }
    }
}

/** The desktop's side of the home screen, as far as a test needs it: files and text to send. */
private class TestHost(private val app: EscapeRope, private val files: List<Path>) : HomeHost<List<OutgoingContent>> {
    val inbox = Inbox<Path> { it.fileName.toString() }
    /**
     * Host calls are recorded in order. call() replaces the whole list, so the flow emits a new
     * value that until() can observe.
     */
    val calls = MutableStateFlow(listOf<String>())
    var clip: String? = null
    /**
     * One extra buffer slot lets tryEmit succeed while HomeRoute's collector is still busy.
     */
    override val handedIn = MutableSharedFlow<List<OutgoingContent>>(extraBufferCapacity = 1)
    private fun call(what: String) = calls.value.let { calls.value = it + what }

    override val defaultDeviceName = "Alpha"
    override val appVersion = "9.9"
    override val networkObstacle: Obstacle? = null
    override val mirrorsNotifications = true
    override val offersBlackBackground = true
    override val received get() = inbox.received
    override val receipts get() = inbox.receipts
    override fun open(files: ReceivedFiles) = call("open ${files.names}")
    override fun showReceivedFiles() = call("show")
    override fun removeReceived(files: ReceivedFiles) = inbox.remove(files)
    override fun clearReceived() = inbox.clear()
    override fun done(receipt: Receipt) = inbox.done(receipt)
    /**
     * Hands back the test's files at once, whatever tile was picked. runBlocking is needed because
     * FileOutboundItem.of is called from a coroutine.
     */
    override fun pick(tile: Tile, onPicked: (List<OutgoingContent>) -> Unit) {
        onPicked(runBlocking { files.map { FileOutboundItem.of(it) } })
    }
    /**
     * A null clip means there is nothing to send. Otherwise the clip goes through the same path as
     * typed text.
     */
    override fun clipboard() = clip?.let(::text)
    override fun text(text: String) = listOfNotNull(textContent(text))
    /**
     * Goes straight to the app and never calls onUnreadable.
     */
    override fun send(to: NearbyDevice, content: List<OutgoingContent>, onUnreadable: () -> Unit) {
        app.send(to, content)
    }
    /**
     * Content counts as text only when every item is text, and then gets an empty preview. One
     * text plus one file gives Files(2).
     */
    override fun describe(content: List<OutgoingContent>): ToSend =
        if (content.all { it.item.kind == ItemKind.Text }) ToSend.Text("") else ToSend.Files(content.size)
    override fun readyToMirror() = true
    override val launchAtLogin = MutableStateFlow(false)
    override fun setLaunchAtLogin(on: Boolean) {
        launchAtLogin.value = on
    }
    override val receiveFolder = MutableStateFlow("/tmp/Received")
    override fun chooseReceiveFolder() = call("choose")
}

class HomeRouteTest {
    // The folder goes last, once the screen and the apps writing into it have stopped.
    @get:Rule(order = 1) val rule = createComposeRule()
    @get:Rule(order = 0) val tmp = TemporaryFolder()
    /**
     * SupervisorJob keeps one app's failing coroutine from cancelling the other apps on the same
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val bus = MdnsBus()
    /**
     * Texts delivered to any app the test started, in arrival order.
     */
    private val texts = CopyOnWriteArrayList<String>()

    /**
     * Joins every app coroutine started on the shared scope, so none is still writing when the
     * test finishes.
     */
    @After fun stop() = runBlocking { scope.coroutineContext.job.cancelAndJoin() }

    /**
     * Resolves a resource as the screen shows it, so tests can find nodes by their localized text.
     */
    private fun s(r: StringResource, vararg args: Any) = runBlocking { getString(r, *args) }

    /** An app as the desktop starts it, on its own data and receive folders, named [name]. */
    private fun start(name: String, confirmer: SendConfirmer = SendConfirmer { true }, scope: CoroutineScope = this.scope): EscapeRope {
        // Each app gets a folder named after it under the temporary root. Inbound files go to its
        // in subfolder, which folder() and arrived() read back.
        val dir = tmp.newFolder(name).toPath()
        val delivery = object : Delivery {
            // Texts from every app land in one shared list, so a test can check arrival without
            // knowing which app received them.
            override suspend fun text(sender: DeviceId, text: String) { texts += text }
            override suspend fun notification(sender: DeviceId, notification: NotificationPayload) {}
        }
        val desktop = desktopPlatformServices(
            dataDirectory = dir,
            storage = desktopInboundStorage(dir.resolve("in"), delivery, os = DesktopOs.Linux),
            confirmer = confirmer,
            appVersion = "1",
            os = DesktopOs.Linux,
            browser = MdnsServiceBrowser({ bus.open() }, Random, TimeSource.Monotonic, null),
            advertiser = MdnsServiceAdvertiser({ bus.open() }, Random, TimeSource.Monotonic, null),
        )
        // Online whatever interfaces the test's network namespace has.
        val platform = with(desktop) {
            PlatformServices(crypto, secrets, documents, storage, listeners, browser, advertiser, open, confirmer, platform, name, appVersion, accepts, nowMillis)
        }
        // Throws a ClassCastException if the start result is anything other than Ready.
        return (runBlocking { EscapeRope.start(scope, platform) } as StartResult.Ready).app
    }

    private fun show(app: EscapeRope, confirmations: SendConfirmations = SendConfirmations(), files: List<Path> = emptyList(), modifier: Modifier = Modifier) =
        TestHost(app, files).also { host ->
            rule.setContent {
                EscapeRopeTheme {
                    // Forces the desktop layout. The Box passes on the caller's modifier, which
                    // wheelScrollsHomeDown uses to limit the height to 300 dp.
                    CompositionLocalProvider(LocalDesktopLayout provides true) { Box(modifier) { HomeRoute(app, confirmations, host) } }
                }
            }
        }

    /**
     * Polls for up to 20 000 ms and throws when the time runs out.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(20_000) { what() }
    /** The last node showing [t]: the one in the topmost sheet or dialog, scrolled to if need be. */
    private fun text(t: String, part: Boolean = false): SemanticsNodeInteraction {
        until {
            // Each poll either finds the text or tries to scroll the last scrollable node to it.
            // The scroll attempt always yields false, so the next poll counts again; runCatching
            // absorbs the failure when nothing scrolls or nothing matches yet.
            count(t, part) > 0 ||
                runCatching { rule.onAllNodes(hasScrollAction()).onLast().performScrollToNode(hasText(t, part)) }.let { false }
        }
        // onLast picks the topmost copy when a sheet or dialog repeats text that is also shown
        // behind it.
        return rule.onAllNodesWithText(t, part).onLast()
    }
    private fun count(t: String, part: Boolean = false) = rule.onAllNodesWithText(t, part).fetchSemanticsNodes().size
    private fun click(t: String) = text(t).performClick()
    /**
     * Matches the in folder that start() gives each app's inbound storage.
     */
    private fun folder(name: String): Path = tmp.root.toPath().resolve("$name/in")
    private fun arrived(name: String, file: String) = Files.exists(folder(name).resolve(file))
    /**
     * Each file holds the five bytes of hello.
     */
    private fun file(name: String): Path = tmp.newFile(name).toPath().also { Files.writeString(it, "hello") }

    /** Takes every offer [app] is asked about. */
    private fun acceptAll(app: EscapeRope) {
        // Accepts each pending offer every time the pending list changes. The collector stays on
        // the shared scope until the test ends.
        scope.launch { app.prompts.pending.collect { pending -> pending.forEach { it.accept() } } }
    }

    /** Answers this device's first question to send to [name]. */
    private fun confirmSend(name: String) {
        // Waits for the question naming the target, then presses Send. The last Send shown belongs
        // to that question.
        text(s(Res.string.confirm_send_title, name))
        click(s(Res.string.action_send))
    }

    private fun offer(name: String) =
        ControlMessage.Offer(TransferId.parse("%032x".format(name.hashCode()))!!, listOf(OfferItem(ItemKind.File, 10, "$name.txt")))

    @Test fun settingsRenameToggleFolderAndLogin() {
        val a = start("Alpha")
        val host = show(a)
        rule.onNodeWithContentDescription(s(Res.string.home_settings)).performClick()
        // Named "Alpha" by default; the row names what it goes under.
        click("Alpha")
        rule.onNode(hasSetTextAction()).performTextReplacement("Ada")
        click(s(Res.string.dialog_save))
        until { a.settings.settings.value.deviceName == "Ada" }
        // An empty name goes back to the default name.
        click("Ada")
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        click(s(Res.string.dialog_save))
        // The emptied name is saved as null, not as an empty string.
        until { a.settings.settings.value.deviceName == null }
        text(host.defaultDeviceName).assertIsDisplayed()
        click(s(Res.string.settings_receiving_title))
        click(s(Res.string.settings_known_only_title))
        click(s(Res.string.settings_show_received))
        click(s(Res.string.settings_black_background))
        // All four settings are checked in one wait, so the test passes whatever order they are
        // saved in.
        until { a.settings.settings.value.run { !receiving && knownDevicesOnly && !showReceivedOnHome && blackBackground } }
        click(s(Res.string.settings_launch_at_login))
        until { host.launchAtLogin.value }
        click(s(Res.string.settings_receive_folder))
        // Choosing the folder is left to the host, which here only records the call.
        until { "choose" in host.calls.value }
    }

    @Test fun historyRecentSheetRemoveAndClear() {
        val a = start("Alpha")
        val bravo = DeviceId.parse("b".repeat(32))!!
        runBlocking {
            a.history.record(Direction.Sent, bravo, "Bravo", offer("first"), HistoryOutcome.Completed)
            a.history.record(Direction.Received, bravo, "Bravo", offer("second"), HistoryOutcome.Completed)
        }
        show(a)
        // The newest entry, received second, shows among the recent rows on home.
        text("second.txt", part = true)
        click(s(Res.string.home_section_history_link))
        // Two matches mean the history sheet is open over the home row that shows the same file.
        until { count("first.txt", part = true) == 2 }
        // text() returns the last match, the row in the sheet, and the swipe removes that entry.
        text("first.txt", part = true).performTouchInput { swipeLeft() }
        until { a.history.entries.value.map { it.items.single().name } == listOf("second.txt") }
        click(s(Res.string.history_clear))
        // The confirming dialog's own Clear.
        until { count(s(Res.string.history_clear)) == 2 }
        click(s(Res.string.history_clear))
        until { a.history.entries.value.isEmpty() }
    }

    /** The desktop bar takes none of the wheel's downward scrolls. */
    @Test fun wheelScrollsHomeDown() {
        val a = start("Alpha")
        val bravo = DeviceId.parse("b".repeat(32))!!
        runBlocking { repeat(4) { a.history.record(Direction.Sent, bravo, "Bravo", offer("row$it"), HistoryOutcome.Completed) } }
        show(a, modifier = Modifier.height(300.dp))
        // The oldest of the recent rows, the last one shown, lies below the fold.
        val last = rule.onNodeWithText("row0.txt", substring = true).assertIsNotDisplayed()
        // The first scrollable node is the home list. A positive wheel delta scrolls it down.
        rule.onAllNodes(hasScrollAction()).onFirst().performMouseInput { moveTo(center); scroll(100f) }
        until { runCatching { last.assertIsDisplayed() }.isSuccess }
    }

    @Test fun receivedOpenShowRemoveClearAndReceipt() {
        val a = start("Alpha")
        val host = show(a)
        // add returns the received entry, whose receipt is then shown.
        val one = host.inbox.add("Bravo", listOf(Path.of("one.txt")), 3)
        host.inbox.add("Bravo", listOf(Path.of("two.txt")), 3)
        host.inbox.show(Receipt.Received(one))
        text(s(Res.string.notification_received_from, "Bravo"))
        click(s(Res.string.action_open))
        click(s(Res.string.action_show_in_folder, "Received"))
        click(s(Res.string.action_done))
        // Open gets only the receipt's file, and the folder is shown after it. Done clears the
        // receipt.
        until { host.inbox.receipts.value.isEmpty() && host.calls.value == listOf("open [one.txt]", "show") }
        // A long press on the row brings up its Remove action.
        text("one.txt").performTouchInput { longClick() }
        click(s(Res.string.action_remove))
        until { host.inbox.received.value.map { it.names } == listOf(listOf("two.txt")) }
        click(s(Res.string.action_clear))
        // Two matches mean the confirming dialog is open with its own Clear.
        until { count(s(Res.string.action_clear)) == 2 }
        click(s(Res.string.action_clear))
        until { host.inbox.received.value.isEmpty() }
    }

    @Test fun deviceSheetNicknameVerifyAcceptMirrorBlockForget() {
        val a = start("Alpha")
        val bravo = DeviceId.parse("b".repeat(32))!!
        // Remembers Bravo as a known device so that it is listed under settings.
        runBlocking { a.trust.remember(bravo, ByteArray(32) { 1 }, "Bravo") }
        // Null once Bravo is forgotten; singleOrNull also gives null if there is more than one
        // device.
        fun device() = a.trust.devices.value.singleOrNull()
        show(a)
        rule.onNodeWithContentDescription(s(Res.string.home_settings)).performClick()
        click("Bravo")
        click(s(Res.string.settings_device_name))
        rule.onNode(hasSetTextAction()).performTextReplacement("Bee")
        click(s(Res.string.dialog_save))
        until { device()?.nickname == "Bee" }
        click(s(Res.string.device_verify_title))
        until { device()?.verified == true }
        click(s(Res.string.device_accept_title))
        until { device()?.acceptAutomatically == true }
        click(s(Res.string.device_mirror_title))
        // Mirroring stores Bravo's id in the settings rather than on the device entry.
        until { a.settings.settings.value.mirrorNotificationsTo == bravo }
        // Blocking also stops mirroring to it.
        click(s(Res.string.device_block_title))
        until { device()?.blocked == true && a.settings.settings.value.mirrorNotificationsTo == null }
        click(s(Res.string.device_forget))
        click(s(Res.string.device_forget_confirm))
        until { device() == null }
    }

    @Test fun pickDeviceAndSendFiles() {
        val confirmations = SendConfirmations()
        val a = start("Alpha", confirmations)
        acceptAll(start("Bravo"))
        acceptAll(start("Charlie"))
        // The host's picker hands back one.txt whenever the Files tile is pressed.
        show(a, confirmations, listOf(file("one.txt")))
        until { a.nearby.value.size == 2 }
        // The target card opens the picker; the other device becomes the target.
        val other = a.nearby.value.last().shown.name
        click(a.nearby.value.first().shown.name)
        // Both show in the picker; the target card stays under it.
        click(other)
        click(s(Res.string.send_done))
        click(s(Res.string.home_tile_files))
        confirmSend(other)
        // The app started with the target's name owns the checked folder, because start() names
        // each app's folder after it.
        until { arrived(other, "one.txt") }
    }

    @Test fun sendClipboard() {
        val confirmations = SendConfirmations()
        val a = start("Alpha", confirmations)
        acceptAll(start("Bravo"))
        val host = show(a, confirmations)
        // Set after show(), because the host reads the clip only when the tile is pressed.
        host.clip = "copied words"
        text("Bravo")
        click(s(Res.string.home_tile_clipboard))
        confirmSend("Bravo")
        // Bravo is the only app that can receive here, so the text reaching the list means it got
        // there.
        until { "copied words" in texts }
    }

    @Test fun sendText() {
        val confirmations = SendConfirmations()
        val a = start("Alpha", confirmations)
        acceptAll(start("Bravo"))
        show(a, confirmations)
        text("Bravo")
        click(s(Res.string.home_tile_text))
        text(s(Res.string.send_title_text))
        rule.onNode(hasSetTextAction()).performTextReplacement("typed words")
        // TextSheet labels its button with the target's name, so this click both finds and sends.
        click(s(Res.string.send_to, "Bravo"))
        confirmSend("Bravo")
        until { "typed words" in texts }
    }

    /** What is handed in or dropped waits in the picker for a device. */
    @Test fun sendHandedIn() {
        val confirmations = SendConfirmations()
        val a = start("Alpha", confirmations)
        acceptAll(start("Bravo"))
        val host = show(a, confirmations)
        // HomeRoute collects the handed-in content and opens the picker with it.
        host.handedIn.tryEmit(runBlocking { listOf(FileOutboundItem.of(file("dropped.txt"))) })
        // The title for one file, from the plural resource with count 1.
        text(runBlocking { getPluralString(Res.plurals.send_title_files, 1, 1) })
        click(s(Res.string.send_to, "Bravo"))
        confirmSend("Bravo")
        until { arrived("Bravo", "dropped.txt") }
    }

    @Test fun offerAcceptedAndDeclined() {
        val a = start("Alpha")
        val b = start("Bravo")
        show(a)
        // Only Bravo looks for devices, finding Alpha over the bus.
        scope.launch { b.lookForDevices() }
        until { b.nearby.value.isNotEmpty() }
        // Each offer is a real send from Bravo to the first device it found, Alpha.
        fun offer(name: String) = b.send(b.nearby.value.first(), runBlocking { listOf(FileOutboundItem.of(file(name))) })
        offer("taken.txt")
        text(s(Res.string.offer_title, "Bravo"))
        click(s(Res.string.action_accept))
        until { arrived("Alpha", "taken.txt") }
        offer("refused.txt")
        // The second offer shows with its file name.
        text("refused.txt", part = true)
        click(s(Res.string.action_decline))
        // The decline is checked on the sender's side, as its newest history entry.
        until { b.history.entries.value.firstOrNull()?.outcome == HistoryOutcome.Declined }
    }

    @Test fun transferPausedResumedCancelled() {
        val confirmations = SendConfirmations()
        val a = start("Alpha", confirmations)
        // Bravo gets no acceptAll, so Alpha's offer is never answered.
        start("Bravo")
        show(a, confirmations, listOf(file("held.txt")))
        text("Bravo")
        click(s(Res.string.home_tile_files))
        confirmSend("Bravo")
        // Bravo never answers, so the transfer stays on the screen.
        click(s(Res.string.action_pause))
        text(s(Res.string.transfer_paused), part = true)
        click(s(Res.string.action_resume))
        click(s(Res.string.action_cancel))
        // Cancelling removes the transfer row addressed to Bravo.
        until { count(s(Res.string.transfer_to, "Bravo"), part = true) == 0 }
    }

    /** Paused by its sender, which then quits: what came is kept, waiting for the rest. */
    @Test fun waitingTransferPausedResumedCancelled() {
        val a = start("Alpha")
        // Bravo gets its own scope so that the test can stop it alone.
        val bravo = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val b = start("Bravo", scope = bravo)
        show(a)
        bravo.launch { b.lookForDevices() }
        until { b.nearby.value.isNotEmpty() }
        val sending = b.send(b.nearby.value.first(), runBlocking { listOf(FileOutboundItem.of(file("kept.txt"))) })
        text(s(Res.string.offer_title, "Bravo"))
        // The sender pauses before Alpha accepts, so Alpha shows the transfer as paused by Bravo.
        sending.pause()
        click(s(Res.string.action_accept))
        text(s(Res.string.transfer_paused_by, "Bravo"), part = true)
        // Cancelling Bravo's scope stops that app, leaving Alpha waiting for the rest.
        bravo.cancel()
        text(s(Res.string.transfer_awaited_paused_by, "Bravo"), part = true)
        click(s(Res.string.action_pause))
        click(s(Res.string.action_resume))
        click(s(Res.string.action_cancel))
        // Cancelling a waiting transfer asks for confirmation first.
        click(s(Res.string.transfer_cancel_waiting_confirm))
        until { count(s(Res.string.transfer_from, "Bravo"), part = true) == 0 }
    }
}
