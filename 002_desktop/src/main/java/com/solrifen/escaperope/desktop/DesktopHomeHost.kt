package com.solrifen.escaperope.desktop

import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.graphics.ImageBitmap
import com.solrifen.escaperope.shared.app.DesktopOs
import com.solrifen.escaperope.shared.app.EscapeRope
import com.solrifen.escaperope.shared.app.NearbyDevice
import com.solrifen.escaperope.shared.app.desktopDeviceName
import com.solrifen.escaperope.ui.home.HomeHost
import com.solrifen.escaperope.ui.home.Obstacle
import com.solrifen.escaperope.ui.home.Receipt
import com.solrifen.escaperope.ui.home.ReceivedFiles
import com.solrifen.escaperope.ui.home.Tile
import com.solrifen.escaperope.ui.sheets.ToSend
import java.awt.Frame
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/** The home screen's host on the desktop. */
class DesktopHomeHost(
    private val desktop: DesktopApp,
    private val app: EscapeRope,
    private val owner: () -> java.awt.Frame?,
    private val texts: PickerTexts,
    private val os: DesktopOs = DesktopOs.current(),
) : HomeHost<DesktopContent> {
    override val defaultDeviceName = desktopDeviceName(os)
    override val appVersion: String get() = desktop.version

    /**
     * The desktop reports no network obstacle.
     */
    override val networkObstacle: Obstacle? get() = null
    override val mirrorsNotifications: Boolean get() = false

    override val received: Flow<List<ReceivedFiles>> get() = desktop.inbox.received
    override val receipts: Flow<List<Receipt>> get() = desktop.inbox.receipts

    /**
     * Sharing, notification mirroring and readyToMirror are always off here; drops are always
     * accepted.
     */
    override val canShare: Boolean get() = false

    override val handedIn: Flow<DesktopContent> get() = desktop.handedIn
    override val acceptsDrops: Boolean get() = true

    override val close: () -> Unit get() = desktop::closePanel

    /** Null when there is no login item. */
    override val launchAtLogin get() = desktop.loginItem?.on

    override fun setLaunchAtLogin(on: Boolean) {
        desktop.setLaunchAtLogin(on)
    }

    /**
     * A single file that still exists is opened itself; anything else opens the folder for received
     * files.
     */
    override fun open(files: ReceivedFiles) {
        // Several files, none, or a single file since deleted all fall back to the folder.
        desktop.inbox.files(files).singleOrNull()?.takeIf { Files.exists(it) }?.let(Path::systemOpen)
            ?: showReceivedFiles()
    }

    override fun showReceivedFiles() = desktop.receiveFolder.current().systemOpen()

    override val receiveFolder get() = desktop.receiveFolder.shown

    override fun chooseReceiveFolder() {
        // A cancelled chooser gives null and leaves the folder unchanged.
        val folder = chooseFolder(owner(), texts.folder, os) ?: return
        // If the choice cannot be kept, it is logged and the previous folder stays shown.
        try {
            desktop.receiveFolder.choose(folder)
        } catch (e: IOException) {
            System.getLogger("EscapeRope")
                .log(System.Logger.Level.WARNING, "the folder for received files cannot be kept", e)
        }
    }

    override fun removeReceived(files: ReceivedFiles) = desktop.inbox.remove(files)
    override fun clearReceived() = desktop.inbox.clear()
    override fun done(receipt: Receipt) = desktop.inbox.done(receipt)

    /**
     * Only the first file of a group is used for the thumbnail; reading it runs on the IO
     * dispatcher to keep file work off the calling thread.
     */
    override suspend fun thumbnail(files: ReceivedFiles): ImageBitmap? =
        desktop.inbox.files(files).firstOrNull()?.let { file ->
            withContext(Dispatchers.IO) { file.thumbnailOf() }
        }

    override fun pick(tile: Tile, onPicked: (DesktopContent) -> Unit) {
        // Photos get their own title and file type; other tiles get the plain file chooser with no
        // type filter.
        val photos = tile == Tile.Photos
        val picked = chooseFiles(
            owner(),
            if (photos) texts.photos else texts.files,
            if (photos) texts.photoType else null,
            os,
        )
        // An empty pick means the chooser was cancelled, so nothing is handed on.
        if (picked.isNotEmpty()) onPicked(DesktopContent.Files(picked))
    }

    /**
     * Null when the clipboard holds nothing DesktopContent can carry.
     */
    override fun clipboard(): DesktopContent? = DesktopContent.from(systemClipboardContents())
    override fun text(text: String): DesktopContent = DesktopContent.Text(text)
    override fun describe(content: DesktopContent): ToSend = content.shown

    override fun send(to: NearbyDevice, content: DesktopContent, onUnreadable: () -> Unit) {
        desktop.send(app, to, content, onUnreadable)
    }

    override fun readyToMirror(): Boolean = false
    /**
     * Drops go through the same conversion as the clipboard, so both accept the same kinds of
     * content.
     */
    override fun dropped(event: DragAndDropEvent): DesktopContent? =
        DesktopContent.from(event.awtTransferable)
}
