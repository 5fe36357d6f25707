package com.solrifen.escaperope.desktop

import com.solrifen.escaperope.core.session.SourceException
import com.solrifen.escaperope.shared.app.EscapeRope
import com.solrifen.escaperope.shared.app.NearbyDevice
import com.solrifen.escaperope.shared.app.StartResult
import com.solrifen.escaperope.shared.app.desktopInboundStorage
import com.solrifen.escaperope.shared.app.desktopPlatformServices
import com.solrifen.escaperope.shared.files.FileOutboundItem
import com.solrifen.escaperope.shared.identity.SecretStore
import com.solrifen.escaperope.shared.transfer.ClipboardDelivery
import com.solrifen.escaperope.shared.transfer.textContent
import com.solrifen.escaperope.ui.home.Inbox
import com.solrifen.escaperope.ui.questions.SendConfirmations
import java.awt.Point
import java.awt.datatransfer.Transferable
import java.io.IOException
import java.lang.System.Logger.Level
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The desktop program: starts the app on [dataDirectory] and joins it to the tray, the panel,
 * notifications and this computer ([integration], where there is one).
 *
 * Received files land in the folder chosen in [receiveFolder], [downloads] until one is chosen.
 */
class DesktopApp(
    private val dataDirectory: Path,
    downloads: Path,
    val version: String,
    notifier: Notifier,
    private val integration: Integration?,
    private val secrets: SecretStore,
) {
    private val log = System.getLogger("EscapeRope")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Makes close() run its work only once.
     */
    private val closed = AtomicBoolean(false)

    private val current = MutableStateFlow<AppState>(AppState.Starting)
    val state: StateFlow<AppState> = current.asStateFlow()

    private val open = MutableStateFlow(false)
    val panelOpen: StateFlow<Boolean> = open.asStateFlow()

    /** Where the pointer was when the panel was opened; the panel opens next to it. */
    @Volatile
    var anchor: Point? = null
        private set

    val confirmations = SendConfirmations()
    val dataFolder: Path get() = dataDirectory
    val inbox = Inbox<Path> { it.fileName.toString() }
    val loginItem: LoginItem? = integration?.let { LoginItem(it.login) }

    /** The choice is remembered in the data directory. */
    val receiveFolder = ReceiveFolder(dataDirectory.resolve("receive-folder"), downloads)

    private val arrivals = Arrivals()
    /**
     * Notices get the app through a lambda that is null until start has finished.
     */
    private val notices = Notices(notifier, scope, { (state.value as? AppState.Ready)?.app }, { open.value }, inbox, arrivals)

    /** Handed-in content waits here until the panel takes it. */
    private val handed = Channel<DesktopContent>(Channel.UNLIMITED)
    val handedIn: Flow<DesktopContent> = handed.receiveAsFlow()

    /** Starts the app in the background; [state] tells when it is ready. */
    fun start() {
        // The login item and the shell entry use IO; a failed shell install is only logged and
        // does not stop the start.
        scope.launch(Dispatchers.IO) {
            loginItem?.refresh()
            try {
                integration?.shell?.install()
            } catch (e: IOException) {
                log.log(Level.WARNING, "EscapeRope cannot be added to the open-with list", e)
            }
        }
        scope.launch {
            // placeIn is a function reference, so each placing can read the folder chosen at that
            // time; folder is only the choice at start.
            val storage = desktopInboundStorage(
                folder = receiveFolder.current(),
                delivery = ClipboardDelivery(notices),
                onPlaced = arrivals::add,
                placeIn = receiveFolder::current,
            )
            val platform = desktopPlatformServices(
                dataDirectory = dataDirectory,
                storage = storage,
                confirmer = confirmations,
                appVersion = version,
                secrets = secrets,
                reportFailure = { log.log(Level.WARNING, "EscapeRope ran into a problem", it) },
            )
            current.value = when (val started = EscapeRope.start(scope, platform)) {
                is StartResult.Ready -> {
                    // Ended transfers are reported in their own coroutine, so Ready is set without
                    // waiting for them.
                    scope.launch { notices.reportEndedTransfers(started.app) }
                    AppState.Ready(started.app)
                }
                is StartResult.NoIdentity -> {
                    log.log(Level.ERROR, "EscapeRope has no identity", started.cause)
                    AppState.NoIdentity
                }
            }
        }
    }

    /**
     * Stops everything the app runs, waiting at most CLOSE_LIMIT for it to end, so that its mDNS
     * goodbyes go out before the process exits; only the first call counts.
     */
    fun close() {
        // runBlocking blocks the caller for up to CLOSE_LIMIT; when the limit passes, close
        // returns without an error.
        if (closed.compareAndSet(false, true)) runBlocking { withTimeoutOrNull(CLOSE_LIMIT) { scope.coroutineContext.job.cancelAndJoin() } }
    }

    fun openPanel() {
        // The anchor is taken only when the panel was closed, so opening it again keeps its place.
        if (!open.value) anchor = pointerLocation()
        open.value = true
    }

    fun closePanel() {
        open.value = false
    }

    /** Hands [content] to the panel to send, opening it. */
    fun hand(content: DesktopContent) {
        // The result is not checked; an unlimited channel takes every item.
        handed.trySend(content)
        openPanel()
    }

    /** Hands the clipboard's [contents] to the panel, or tells that there is nothing to send. */
    fun paste(contents: Transferable?) {
        val content = DesktopContent.from(contents)
        // The empty-clipboard notice is a suspend call, so it runs in the app's scope.
        if (content != null) hand(content) else scope.launch { notices.clipboardIsEmpty() }
    }

    fun setLaunchAtLogin(on: Boolean) {
        scope.launch(Dispatchers.IO) { loginItem?.set(on) }
    }

    /** Sends [content] to [to] through [app]; [onUnreadable] when a file can't be read. */
    fun send(app: EscapeRope, to: NearbyDevice, content: DesktopContent, onUnreadable: () -> Unit) {
        scope.launch {
            // One unreadable file empties the whole list, so nothing is sent.
            val items = try {
                when (content) {
                    is DesktopContent.Files -> content.paths.map { FileOutboundItem.of(it) }
                    is DesktopContent.Text -> listOfNotNull(textContent(content.text))
                }
            } catch (_: SourceException) {
                emptyList()
            }
            // An empty list, from no paths, text that gives no content, or an unreadable file, is
            // reported rather than sent.
            if (items.isEmpty()) onUnreadable() else app.send(to, items)
        }
    }
}

/** How long closing waits for the app to end. */
private val CLOSE_LIMIT = 3.seconds
