package com.solrifen.escaperope.ui.home

import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.graphics.ImageBitmap
import com.solrifen.escaperope.shared.app.NearbyDevice
import com.solrifen.escaperope.ui.sheets.ToSend
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf

/**
 * What one kind of screen supplies to the home screen: everything that differs between
 * platforms.
 *
 * [C] is what this kind of screen sends.
 */
internal interface HomeHost<C> {
    /** The default name this device goes under. */
    val defaultDeviceName: String

    /** The version line in the identity card. */
    val appVersion: String

    /**
     * Why the devices around right now can't be relied upon from this network, or
     * nothing when they can.
     */
    val networkObstacle: Obstacle?

    /** Whether this platform's incoming notifications are mirrored. */
    val mirrorsNotifications: Boolean

    /** Whether the screen offers a black background. Off by default. */
    val offersBlackBackground: Boolean get() = false

    /** Whether this platform only receives while the screen is open. Off by default. */
    val receivesOnlyWhileOpen: Boolean get() = false

    /** What this screen has received and kept. Empty by default. */
    val received: Flow<List<ReceivedFiles>> get() = flowOf(emptyList())

    /** The receipt for each received file. Empty by default. */
    val receipts: Flow<List<Receipt>> get() = flowOf(emptyList())

    /** Opens what was received. Does nothing by default. */
    fun open(files: ReceivedFiles) {}

    /** Shares what was received. Does nothing by default. */
    fun share(files: ReceivedFiles) {}

    /** Whether this platform can share received files. */
    val canShare: Boolean get() = true

    /** Shows this platform's own store of received files. Does nothing by default. */
    fun showReceivedFiles() {}

    /** Forgets what was received. Does nothing by default. */
    fun removeReceived(files: ReceivedFiles) {}

    /** Forgets everything that was received. Does nothing by default. */
    fun clearReceived() {}

    /** Forgets one receipt. Does nothing by default. */
    fun done(receipt: Receipt) {}

    /** A thumbnail for a received file, or nothing. Nothing by default. */
    suspend fun thumbnail(files: ReceivedFiles): ImageBitmap? = null

    /** Lets the user pick something for [tile] and hands the result to [onPicked]. */
    fun pick(tile: Tile, onPicked: (C) -> Unit)

    /** The clipboard as something to send, or nothing where there is none. */
    fun clipboard(): C?

    /** What is sent for [text]. */
    fun text(text: String): C

    /** Sends [content] to [to], calling [onUnreadable] when it can't be read. */
    fun send(to: NearbyDevice, content: C, onUnreadable: () -> Unit)

    /** Describes [content] for the send sheet. */
    fun describe(content: C): ToSend

    /** Whether mirroring can start now. */
    fun readyToMirror(): Boolean

    /** What was handed in to this screen from elsewhere. Empty by default. */
    val handedIn: Flow<C> get() = emptyFlow()

    /** Whether this screen accepts drops. Off by default. */
    val acceptsDrops: Boolean get() = false

    /** What a drop turns into, or nothing. Nothing by default. */
    fun dropped(event: DragAndDropEvent): C? = null

    /** Closes this screen, or nothing where it can't be closed. */
    val close: (() -> Unit)? get() = null

    /** Whether the app launches at login, or nothing where that isn't supported. */
    val launchAtLogin: StateFlow<Boolean>? get() = null

    /** Turns launching at login on or off. Does nothing by default. */
    fun setLaunchAtLogin(on: Boolean) {}

    /** The folder received files land in, or nothing where there is none. */
    val receiveFolder: StateFlow<String>? get() = null

    /** Lets the user choose a new receive folder. Does nothing by default. */
    fun chooseReceiveFolder() {}
}
