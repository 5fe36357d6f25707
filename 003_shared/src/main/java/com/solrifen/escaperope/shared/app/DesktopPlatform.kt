package com.solrifen.escaperope.shared.app

import com.solrifen.escaperope.core.crypto.platformCryptoProvider
import com.solrifen.escaperope.core.discovery.ServiceAdvertiser
import com.solrifen.escaperope.core.discovery.ServiceBrowser
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.session.InboundStorage
import com.solrifen.escaperope.shared.discovery.MdnsServiceAdvertiser
import com.solrifen.escaperope.shared.discovery.MdnsServiceBrowser
import com.solrifen.escaperope.shared.files.FileInboundStorage
import com.solrifen.escaperope.shared.files.FolderPlacement
import com.solrifen.escaperope.shared.files.ReceivedFile
import com.solrifen.escaperope.shared.files.markAsFromAnotherDevice
import com.solrifen.escaperope.shared.identity.FileSecretStore
import com.solrifen.escaperope.shared.identity.SecretStore
import com.solrifen.escaperope.shared.network.InterfaceNetworkMonitor
import com.solrifen.escaperope.shared.receiving.SocketListenerFactory
import com.solrifen.escaperope.shared.receiving.openSocket
import com.solrifen.escaperope.shared.storage.FileDocumentStore
import com.solrifen.escaperope.shared.transfer.Delivery
import com.solrifen.escaperope.shared.transfer.SendConfirmer
import java.nio.file.Path

/**
 * Assembles the desktop [PlatformServices] bundle for [os], with :shared's mDNS
 * defaults unless a [browser] or [advertiser] override is given. Documents and the
 * identity key live under [dataDirectory].
 */
fun desktopPlatformServices(
    dataDirectory: Path,
    storage: InboundStorage,
    confirmer: SendConfirmer,
    appVersion: String,
    os: DesktopOs = DesktopOs.current(),
    secrets: SecretStore = FileSecretStore(dataDirectory.resolve("identity.key")),
    accepts: Set<ItemKind> = setOf(ItemKind.File, ItemKind.Text),
    browser: ServiceBrowser = MdnsServiceBrowser(),
    advertiser: ServiceAdvertiser = MdnsServiceAdvertiser(),
    reportFailure: (Throwable) -> Unit = {},
): PlatformServices = PlatformServices(
    crypto = platformCryptoProvider(),
    secrets = secrets,
    documents = FileDocumentStore(dataDirectory.resolve("documents")),
    storage = storage,
    listeners = SocketListenerFactory(),
    browser = browser,
    advertiser = advertiser,
    open = ::openSocket,
    confirmer = confirmer,
    platform = os.platform,
    defaultDeviceName = desktopDeviceName(os),
    appVersion = appVersion,
    accepts = accepts,
    nowMillis = { System.currentTimeMillis() },
    network = InterfaceNetworkMonitor(),
    reportFailure = reportFailure,
)

/**
 * The helper's [InboundStorage], backed by [FileInboundStorage] with partial files
 * staged under [folder]. The target folder is resolved late via [placeIn], and
 * [onPlaced] is called for every placed file. On Windows every placed file is tagged
 * via [markAsFromAnotherDevice].
 */
fun desktopInboundStorage(
    folder: Path,
    delivery: Delivery,
    onPlaced: (ReceivedFile, Path) -> Unit = { _, _ -> },
    os: DesktopOs = DesktopOs.current(),
    placeIn: () -> Path = { folder },
): InboundStorage = FileInboundStorage(
    partials = folder.resolve(FileInboundStorage.PARTIALS_FOLDER),
    placement = FolderPlacement(
        folder = placeIn,
        onPlaced = onPlaced,
        mark = if (os == DesktopOs.Windows) ::markAsFromAnotherDevice else {
            { _ -> }
        },
    ),
    crypto = platformCryptoProvider(),
    delivery = delivery,
)
