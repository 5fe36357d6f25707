/*
 * Connects the shared home screen to the desktop: the host answers most questions by reading from
 * or forwarding to the desktop app, its inbox and its receive folder, while fixed values switch
 * off sharing, mirroring and network obstacles. File and folder picking tries the Windows-specific
 * chooser first on Windows and falls back to an AWT or Swing dialog when that throws
 * WindowsException. Received items open in the computer's default application. Thumbnails are
 * decoded with ImageIO on the IO dispatcher and shrunk so the longer side is at most
 * THUMBNAIL_SIZE pixels.
 */
package com.solrifen.escaperope.desktop

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.solrifen.escaperope.desktop.windows.FileType
import com.solrifen.escaperope.desktop.windows.WindowsException
import com.solrifen.escaperope.desktop.windows.chooseFilesWithExplorer
import com.solrifen.escaperope.desktop.windows.chooseFolderWithExplorer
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
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.HeadlessException
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.FilenameFilter
import java.io.IOException
import java.lang.System.Logger.Level
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/** The home screen's host on the desktop. */
internal class DesktopHomeHost(
    private val desktop: DesktopApp,
    private val app: EscapeRope,
    private val owner: () -> Frame?,
    private val texts: PickerTexts,
    private val os: DesktopOs = DesktopOs.current(),
) : HomeHost<DesktopContent> {
    /**
     * Computed once at construction from the operating system passed in, unlike the getters below,
     * which read again on each access.
     */
    override val defaultDeviceName = desktopDeviceName(os)
    override val appVersion: String get() = desktop.version

    override val networkObstacle: Obstacle? get() = null
    override val mirrorsNotifications: Boolean get() = false

    override val received: Flow<List<ReceivedFiles>> get() = desktop.inbox.received
    override val receipts: Flow<List<Receipt>> get() = desktop.inbox.receipts

    override val canShare: Boolean get() = false

    override val handedIn: Flow<DesktopContent> get() = desktop.handedIn
    override val acceptsDrops: Boolean get() = true

    /**
     * Each read hands back a reference bound to the desktop app, so calling it closes the panel
     * there.
     */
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
        // systemOpen returns Unit, so the folder opens only when the chain is null earlier. For
        // example, a receipt with two files makes singleOrNull null, and a single file deleted
        // since arrival fails Files.exists.
        desktop.inbox.files(files).singleOrNull()?.takeIf { Files.exists(it) }?.let(::systemOpen)
            ?: showReceivedFiles()
    }

    /**
     * Opens the folder currently in use, not the shown value exposed by receiveFolder.
     */
    override fun showReceivedFiles() = systemOpen(desktop.receiveFolder.current())

    override val receiveFolder get() = desktop.receiveFolder.shown

    override fun chooseReceiveFolder() {
        // A cancelled dialog gives null and ends here without touching the kept folder.
        val folder = chooseFolder(owner(), texts.folder, os) ?: return
        try {
            // When keeping the choice fails, the failure is only logged and the previous folder
            // stays in effect.
            desktop.receiveFolder.choose(folder)
        } catch (e: IOException) {
            System.getLogger("EscapeRope")
                .log(Level.WARNING, "the folder for received files cannot be kept", e)
        }
    }

    override fun removeReceived(files: ReceivedFiles) = desktop.inbox.remove(files)
    override fun clearReceived() = desktop.inbox.clear()
    override fun done(receipt: Receipt) = desktop.inbox.done(receipt)

    /**
     * Only the first file of the group is previewed; an empty group gives null without touching
     * the IO dispatcher.
     */
    override suspend fun thumbnail(files: ReceivedFiles): ImageBitmap? =
        desktop.inbox.files(files).firstOrNull()?.let { file ->
            withContext(Dispatchers.IO) { thumbnailOf(file) }
        }

    override fun pick(tile: Tile, onPicked: (DesktopContent) -> Unit) {
        // Only the Photos tile gets the photo title and extension filter; every other tile lists
        // all files.
        val photos = tile == Tile.Photos
        val picked = chooseFiles(
            owner(),
            if (photos) texts.photos else texts.files,
            if (photos) texts.photoType else null,
            os,
        )
        // An empty list means the dialog was cancelled, so onPicked is not called.
        if (picked.isNotEmpty()) onPicked(DesktopContent.Files(picked))
    }

    /**
     * Null when the clipboard cannot be read, or when DesktopContent.from yields nothing for its
     * contents.
     */
    override fun clipboard(): DesktopContent? = DesktopContent.from(systemClipboardContents())
    override fun text(text: String): DesktopContent = DesktopContent.Text(text)
    override fun describe(content: DesktopContent): ToSend = content.shown

    override fun send(to: NearbyDevice, content: DesktopContent, onUnreadable: () -> Unit) {
        desktop.send(app, to, content, onUnreadable)
    }

    override fun readyToMirror(): Boolean = false
    @OptIn(ExperimentalComposeUiApi::class)
    override fun dropped(event: DragAndDropEvent): DesktopContent? =
        DesktopContent.from(event.awtTransferable)
}

/** Pick files on this computer; an empty result means the dialog was cancelled. */
fun chooseFiles(owner: Frame?, title: String, photoType: String?, os: DesktopOs): List<Path> {
    comeForward()
    if (os == DesktopOs.Windows) {
        val types = if (photoType != null) {
            // Builds one pattern string such as "*.jpg;*.jpeg;...;*.webm" from the extension set.
            listOf(FileType(photoType, PHOTO_EXTENSIONS.joinToString(";") { "*.$it" }))
        } else {
            emptyList()
        }
        try {
            // An owner that is not a ComposeWindow passes a window handle of 0L; a successful call
            // returns here and skips the AWT dialog.
            return chooseFilesWithExplorer((owner as? ComposeWindow)?.windowHandle ?: 0L, title, types)
        } catch (exception: WindowsException) {
            // Fall back to the AWT dialog below.
            System.getLogger("EscapeRope").log(
                Level.WARNING, "Explorer's file dialog cannot be shown", exception,
            )
        }
    }
    // Multiple mode lets several files be chosen at once, matching the list this function returns.
    val dialog = FileDialog(owner, title, FileDialog.LOAD).apply { isMultipleMode = true }
    if (photoType != null) {
        // The extension is the lowercased text after the last dot, so "Beach.JPG" passes, while a
        // name with no dot yields "" and is hidden.
        dialog.filenameFilter = FilenameFilter { _, name ->
            name.substringAfterLast('.', "").lowercase() in PHOTO_EXTENSIONS
        }
        // On Windows the extensions are also given as the file name pattern.
        if (os == DesktopOs.Windows) dialog.file = PHOTO_EXTENSIONS.joinToString(";") { "*.$it" }
    }
    // A LOAD FileDialog is modal, so this call blocks until the user picks or cancels.
    dialog.isVisible = true
    // Cancelling leaves files empty, giving the empty list described above.
    return dialog.files.map { it.toPath() }
}
/**
 * Video extensions are included, so the photo filter also admits videos.
 */
private val PHOTO_EXTENSIONS = setOf(
    "jpg", "jpeg", "png", "gif", "heic", "heif", "webp", "bmp", "tif", "tiff",
    "mp4", "mov", "m4v", "avi", "mkv", "webm",
)

/**
 * The transferable currently on the system clipboard, or `null` when the
 * clipboard cannot be read.
 */
fun systemClipboardContents(): Transferable? = try {
    Toolkit.getDefaultToolkit().systemClipboard.getContents(null)
} catch (_: IllegalStateException) {
    null
} catch (_: HeadlessException) {
    null
}

/** Open a file or folder with the computer's own application (best effort). */
internal fun systemOpen(path: Path) {
    // Returns silently where the desktop API or its open action is unavailable, so callers get no
    // signal either way.
    if (!Desktop.isDesktopSupported()) return
    val desktop = Desktop.getDesktop()
    if (!desktop.isSupported(Desktop.Action.OPEN)) return
    try {
        desktop.open(path.toFile())
    } catch (_: IOException) {
        // Nothing can open this file on this system; leave it be.
    }
}

/** A small decoded preview, or `null` for anything the computer cannot read as a picture. */
internal fun thumbnailOf(file: Path): ImageBitmap? {
    val image = try {
        // ImageIO.read returns null when no installed reader understands the file, which is
        // handled the same as an IOException.
        ImageIO.read(file.toFile())
    } catch (_: IOException) {
        null
    } ?: return null
    // Scale fits the longer side to the limit. A 1000x500 image gives 0.176 and becomes 176x88,
    // while a 100x80 image gives 1.76 and is returned unscaled.
    val scale = THUMBNAIL_SIZE.toDouble() / maxOf(image.width, image.height)
    if (scale >= 1.0) return image.toComposeImageBitmap()
    // The floor of 1 keeps thin images drawable: 4000x10 scales to a height of 0.44, truncated to
    // 0 and raised to 1.
    val width = maxOf(1, (image.width * scale).toInt())
    val height = maxOf(1, (image.height * scale).toInt())
    // ARGB keeps any transparency of the source picture.
    val thumbnail = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val graphics = thumbnail.createGraphics()
    graphics.drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null)
    // Releases the graphics context once drawing is finished.
    graphics.dispose()
    return thumbnail.toComposeImageBitmap()
}

/**
 * Largest width or height of a preview, in pixels.
 */
private const val THUMBNAIL_SIZE = 176

/** Choose a folder; `null` means the dialog was cancelled. */
fun chooseFolder(owner: Frame?, title: String, os: DesktopOs): Path? {
    comeForward()
    if (os == DesktopOs.Windows) {
        try {
            return chooseFolderWithExplorer((owner as? ComposeWindow)?.windowHandle ?: 0L, title)
        } catch (exception: WindowsException) {
            // Fall back to the Swing chooser below.
            System.getLogger("EscapeRope").log(
                Level.WARNING, "Explorer's folder dialog cannot be shown", exception,
            )
        }
    }
    val chooser = JFileChooser()
    chooser.dialogTitle = title
    chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
    // Any outcome other than approval, such as cancel or an error, returns null.
    return if (chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
        chooser.selectedFile.toPath()
    } else {
        null
    }
}
