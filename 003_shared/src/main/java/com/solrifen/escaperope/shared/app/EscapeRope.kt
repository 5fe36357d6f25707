package com.solrifen.escaperope.shared.app

import com.solrifen.escaperope.core.channel.DeviceIdentity
import com.solrifen.escaperope.core.channel.RawConnection
import com.solrifen.escaperope.core.discovery.Advertisement
import com.solrifen.escaperope.core.discovery.DeviceRegistry
import com.solrifen.escaperope.core.discovery.DiscoveryException
import com.solrifen.escaperope.core.discovery.Endpoint
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.ProtocolLimits
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.core.protocol.message.Hello
import com.solrifen.escaperope.core.session.Connector
import com.solrifen.escaperope.core.session.InboundRecord
import com.solrifen.escaperope.core.session.ReceiverSession
import com.solrifen.escaperope.core.session.SendProgress
import com.solrifen.escaperope.core.session.SingleConnector
import com.solrifen.escaperope.core.session.StorageException
import com.solrifen.escaperope.shared.history.TransferHistory
import com.solrifen.escaperope.shared.identity.IdentityResult
import com.solrifen.escaperope.shared.identity.loadOrCreateIdentity
import com.solrifen.escaperope.shared.receiving.Receiving
import com.solrifen.escaperope.shared.receiving.ReceivingState
import com.solrifen.escaperope.shared.receiving.ReceivingWish
import com.solrifen.escaperope.shared.settings.SettingsRepository
import com.solrifen.escaperope.shared.storage.DocumentStore
import com.solrifen.escaperope.shared.storage.DocumentWrites
import com.solrifen.escaperope.shared.transfer.DocumentInboundRecordStore
import com.solrifen.escaperope.shared.transfer.HeldSends
import com.solrifen.escaperope.shared.transfer.IncomingTransfers
import com.solrifen.escaperope.shared.transfer.OutgoingContent
import com.solrifen.escaperope.shared.transfer.OutgoingTransfer
import com.solrifen.escaperope.shared.transfer.OutgoingTransfers
import com.solrifen.escaperope.shared.transfer.PendingPrompts
import com.solrifen.escaperope.shared.transfer.SendTarget
import com.solrifen.escaperope.shared.trust.DocumentTrustedDeviceStore
import com.solrifen.escaperope.shared.trust.LayeredTrustedDeviceStore
import com.solrifen.escaperope.shared.trust.TrustStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEmpty
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn
import kotlin.text.hexToByteArray
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * The app's running core. Every subsystem is created here, from the [PlatformServices] handed in, so
 * the device-dependent wiring lives in one place.
 */
class EscapeRope private constructor(
    private val scope: CoroutineScope,
    private val platform: PlatformServices,
    private val identity: DeviceIdentity,
    val settings: SettingsRepository,
    val trust: TrustStore,
    val history: TransferHistory,
    // Tracks which document writes and reads failed, for [unsaved] and [unreadable].
    private val writes: DocumentWrites,
    // Receive only when running on this device's own documents; an instance started on other records only sends.
    private val receives: Boolean,
    heldSends: HeldSends,
) {
    /** This device, as the network knows it. */
    val deviceId: DeviceId get() = identity.deviceId

    /** Documents whose latest write did not reach storage. */
    val unsaved: StateFlow<Set<String>> get() = writes.unsaved

    /** Stored documents that existed but could not be read. */
    val unreadable: StateFlow<Set<String>> get() = writes.unreadable

    /** Steps out of receiving while set, without changing the user's receiving setting. */
    fun suspendReceiving(suspended: Boolean) {
        // Feeds the combine in listening, so receiving stops and restarts without the stored
        // setting being written.
        this.suspended.value = suspended
    }

    /**
     * Holds what browsing has seen; cleared whenever a browse ends so stale devices never linger
     * in nearby.
     */
    internal val registry = DeviceRegistry(identity.deviceId)

    /** Whether receiving is paused for the moment, on top of the user's setting. */
    private val suspended = MutableStateFlow(false)

    private val listening = Receiving(
        wishes = combine(settings.settings, suspended) { wanted, suspended ->
            // A pause ends receiving while the user's setting stays on.
            ReceivingWish(
                enabled = wanted.receiving && !suspended,
                deviceName = wanted.deviceName ?: platform.defaultDeviceName,
            )
        },
        listeners = platform.listeners,
        advertiser = platform.advertiser,
        id = identity.deviceId,
        platform = platform.platform,
    )

    internal val incomingTransfers: IncomingTransfers =
        IncomingTransfers(
            scope = scope,
            source = listening,
            crypto = platform.crypto,
            identity = identity,
            ::hello,
            trust = trust,
            knownDevicesOnly = { settings.settings.value.knownDevicesOnly },
            storage = platform.storage,
            records = DocumentInboundRecordStore(platform.documents, writes),
            history = history,
            nowMillis = platform.nowMillis,
            clock = platform.clock,
            onUnexpectedFailure = platform.reportFailure,
        )

    private val outgoingTransfers = OutgoingTransfers(
        scope = scope,
        crypto = platform.crypto,
        identity = identity,
        ::hello,
        trust = trust,
        history = history,
        confirmer = platform.confirmer,
        network = platform.network,
        clock = platform.clock,
        held = heldSends,
    )

    internal val nearbyDevices = MutableStateFlow<List<NearbyDevice>>(emptyList())
    /**
     * Shared so that any number of lookForDevices callers run a single browse, which is cancelled
     * once the last one stops collecting.
     */
    internal val browsing: SharedFlow<Nothing> = flow<Nothing> { browseUntilCancelled() }
        .shareIn(scope, SharingStarted.WhileSubscribed())

    /** Devices nearby right now. */
    val nearby: StateFlow<List<NearbyDevice>> = nearbyDevices.asStateFlow()

    val receiving: StateFlow<ReceivingState> get() = listening.state
    val prompts: PendingPrompts get() = incomingTransfers.prompts

    /** Transfers being received right now. */
    val incoming: StateFlow<List<ReceiverSession>> get() = incomingTransfers.active

    /** Transfers being sent right now. */
    val outgoing: StateFlow<List<OutgoingTransfer>> get() = outgoingTransfers.active

    /** Cancels every transfer being sent and waits until they have settled. */
    suspend fun cancelSending() {
        // Cancels a snapshot; transfers started after this line are not cancelled, and first then
        // waits for them too.
        outgoing.value.forEach { it.cancel() }
        // The list keeps ended transfers, so this suspends until every transfer in it has ended.
        outgoing.flatMapLatest { sends ->
            combine(sends.map { it.progress }) { all -> all.all { it is SendProgress.Ended } }.onEmpty { emit(true) }
        }.first { it }
    }

    /** Every transfer waiting here, pending and paused. */
    internal val waitingRecords: Flow<List<InboundRecord>>
        get() = incomingTransfers.waiting

    /** Cancel one waiting transfer. A failed write is reported and still counts as cancelled. */
    suspend fun cancelIncoming(sender: DeviceId, transferId: TransferId): Boolean = try {
        incomingTransfers.cancel(sender, transferId)
    } catch (e: StorageException) {
        platform.reportFailure(e)
        true
    }

    /** Pause one waiting transfer. */
    suspend fun pauseIncoming(sender: DeviceId, transferId: TransferId): Boolean =
        incomingTransfers.pause(sender, transferId)

    /** Resume a waiting transfer. */
    suspend fun resumeIncoming(sender: DeviceId, transferId: TransferId): Boolean =
        incomingTransfers.resume(sender, transferId)

    /** Runs [work] in this instance's scope, off whatever the caller is on. */
    internal fun inBackground(work: suspend () -> Unit) {
        scope.launch {
            work()
        }
    }

    /**
     * Browses for nearby devices for as long as the caller keeps collecting; browsing stops once nobody
     * is looking.
     */
    suspend fun lookForDevices(): Nothing = browsing.collect { }

    /** Send to a device seen nearby. */
    fun send(to: NearbyDevice, content: List<OutgoingContent>): OutgoingTransfer =
        outgoingTransfers.send(SendTarget(to.id, to.shown.name, onceAdvertised(to.id)), content)

    /** Send to a known device chosen by id. Null when the device is not known. */
    fun send(toKnown: DeviceId, content: List<OutgoingContent>): OutgoingTransfer? {
        // Blocked devices are still found here; only an id missing from the trust list gives null.
        val device = trust.devices.value.firstOrNull { it.id == toKnown } ?: return null
        return outgoingTransfers.send(
            SendTarget(toKnown, device.displayName, onceAdvertised(toKnown)), content)
    }

    /** A connector that connects to the device once it is advertised. */
    private fun onceAdvertised(id: DeviceId): Connector {
        // Taken once per send, so every retry of connect goes through the same registered
        // connector.
        val registered = registry.connectorFor(id, platform.open)
        // Gives a device that is not advertised yet a moment to show up before connecting anyway.
        return OnceAdvertisedConnector(registered, this, id)
    }

    /** Send to an address, opening a fresh connection to it. */
    fun send(toAddress: Endpoint, content: List<OutgoingContent>): OutgoingTransfer =
        outgoingTransfers.send(
            SendTarget(null, toAddress.address, SingleConnector { platform.open(toAddress) }),
            content,
        )

    internal fun hello(): Hello {
        val name = settings.settings.value.deviceName ?: platform.defaultDeviceName
        // The fourth field is 256 * 1024 = 262144.
        return Hello(name, platform.platform, platform.appVersion, ProtocolLimits.DEFAULT_MAX_RECORD, platform.accepts)
    }

    /** Watches the network for peers, starting over after a pause whenever browsing stops or fails. */
    private suspend fun browseUntilCancelled(): Nothing {
        while (true) {
            try {
                // Returns when the browse flow completes; that ends this pass just as a failure
                // does.
                platform.browser.browse(Advertisement.SERVICE_TYPE).collect(registry::apply)
            } catch (e: DiscoveryException) {
                // A failed browse is retried below rather than ending the loop.
            } finally {
                // Runs on success, failure and cancellation, so nearby empties whenever browsing
                // is not live.
                registry.clear()
            }
            // Waits BROWSE_RETRY, 5 seconds, between passes so a failing browser is not retried in
            // a tight loop.
            delay(BROWSE_RETRY)
        }
    }

    /**
     * Take the trust and history this device had in [records] as its own. Settings are not taken over.
     */
    suspend fun adopt(records: DocumentStore) {
        // Writes made while reading the old records are tracked apart, so they never show up in
        // unsaved or unreadable.
        val ignored = DocumentWrites(platform.reportFailure)
        val previousTrust = DocumentTrustedDeviceStore(records, platform.crypto, ignored)
        for (device in previousTrust.load()) {
            val known = trust.devices.value.firstOrNull { it.id == device.id }
            // Only confirmations for devices not blocked and not already confirmed here are taken over.
            val blocked = known != null && known.blocked
            val alreadyKnown = known != null && known.confirmedForSending
            // A device confirmed here keeps its own key and name; an adopted entry never
            // overwrites it.
            if (device.confirmedForSending && !blocked && !alreadyKnown)
                // The stored key is hex text; it is turned back into raw bytes for the trust
                // store.
                trust.confirmForSending(device.id, device.publicKeyHex.hexToByteArray(), device.givenName)
        }
        val previousHistory = TransferHistory(records, platform.nowMillis, ignored)
        previousHistory.load()
        history.adopt(previousHistory.entries.value)
    }

    /**
     * Called once from start, after the instance is fully built.
     */
    private suspend fun run() {
        // Re-offers whatever an earlier run had not yet got through.
        outgoingTransfers.restoreHolds()
        // Only an instance started on this device's own documents listens; startSending passes
        // records, so it never receives.
        if (receives)
            receive()
        // Keeps [nearby] up to date with what is advertised, joined with what is known about it.
        scope.launch {
            combine(registry.devices, trust.devices, NearbyDeviceMapper(this@EscapeRope)::invoke)
                .collect(NearbyDevicesSink(this@EscapeRope))
        }
        // Keeps browsing while sends are under way, so a send waiting for its device can find it.
        scope.launch {
            val unfinished = outgoing.flatMapLatest { sends -> combine(sends.map { it.progress }) { all -> all.filterNot { it is SendProgress.Ended } } }
            NonEmptyFlow(unfinished).distinctUntilChanged().collectLatest(BrowsingWatcher(this@EscapeRope)::invoke)
        }
        // Once sends have finished, lets go of what their peers left waiting here.
        scope.launch {
            // The set of finished peers is compared by value, so a new list with the same peers
            // does not restart the wait.
            // Follows every send's progress, as the list itself changes only when a send is added.
            outgoing.flatMapLatest { transfers ->
                combine(transfers.map { it.progress }) { transfers.filter { it.isOver }.mapNotNull { it.peerId }.toSet() }
            }.distinctUntilChanged().collectLatest { finished ->
                delay(SETTLE)
                // A failure for one peer is swallowed and never stops the others from being
                // forgotten.
                finished.forEach { peer ->
                    runCatching { incomingTransfers.forgetDevice(peer) }
                }
            }
        }
    }

    private suspend fun receive() {
        try {
            // Clean-up failing is reported but never stops receiving from starting.
            incomingTransfers.cleanUp()
        } catch (e: StorageException) {
            platform.reportFailure(e)
        }
        // Started before listening, so incoming connections always find the transfers ready.
        incomingTransfers.start()
        scope.launch { listening.run() }
        // Ages out waiting records periodically.
        scope.launch {
            while (true) {
                // The first expiry runs EXPIRE_EVERY, 5 minutes, after start, not at once.
                delay(EXPIRE_EVERY)
                try {
                    // A storage failure is reported and the loop goes on to the next round.
                    incomingTransfers.expire()
                } catch (e: StorageException) {
                    platform.reportFailure(e)
                }
            }
        }
    }

    companion object {

        /** Starts on this device's own documents, sending and receiving. */
        suspend fun start(scope: CoroutineScope, platform: PlatformServices): StartResult =
            start(scope, platform, null)

        /** Starts on [records] for sending only, with trust layered over this device's own. */
        suspend fun startSending(scope: CoroutineScope, platform: PlatformServices, records: DocumentStore): StartResult =
            start(scope, platform, records)

        private suspend fun start(scope: CoroutineScope, platform: PlatformServices, records: DocumentStore?): StartResult {
            // Without an identity nothing else is built, and start returns NoIdentity.
            val identity = when (val loaded = loadOrCreateIdentity(platform.crypto, platform.secrets)) {
                is IdentityResult.Ready -> loaded.identity
                is IdentityResult.Unavailable -> return StartResult.NoIdentity(loaded.cause)
            }
            val writes = DocumentWrites(platform.reportFailure)
            val settings = SettingsRepository(platform.documents, writes).also { it.load() }
            // History and held sends live in records when they are given, so a sending-only
            // instance keeps them apart from this device's own.
            val history = TransferHistory(records ?: platform.documents, platform.nowMillis, writes).also { it.load() }
            // Trust always starts from this device's own documents; when records are given they
            // are layered on top.
            val devices = DocumentTrustedDeviceStore(platform.documents, platform.crypto, writes)
            // Assigned before the TrustStore callback can run; the callback reads it, so the store
            // must exist before the instance that owns it.
            lateinit var app: EscapeRope
            val trust = TrustStore(
                if (records == null) devices
                else LayeredTrustedDeviceStore(devices, DocumentTrustedDeviceStore(records, platform.crypto, writes)),
                platform.nowMillis,
            ) { id ->
                // A device no longer trusted loses what it left waiting here.
                try {
                    // Runs only after start has assigned app; trust is loaded before that, so this
                    // path must not be reached by load itself.
                    app.incomingTransfers.forgetDevice(id)
                } catch (e: StorageException) {
                    platform.reportFailure(e)
                }
            }.also { it.load() }
            val heldSends = HeldSends(records ?: platform.documents, platform.nowMillis, writes)
            // receives is true only when no records were given.
            app = EscapeRope(scope, platform, identity, settings, trust, history, writes, records == null, heldSends)
            app.run()
            return StartResult.Ready(app)
        }

        /** How long to wait before browsing again after it stopped. */
        private val BROWSE_RETRY = 5.seconds

        /** How long a send waits for the device to be advertised before connecting anyway. */
        internal val RESOLVE_WAIT = 3.seconds

        /** How long finished sends are left to settle before what they left behind is let go. */
        internal val SETTLE = 300.milliseconds

        /** How often waiting records are aged out. */
        private val EXPIRE_EVERY = 5.minutes

        internal const val GENERIC_DEVICE = "Device"
    }
}
