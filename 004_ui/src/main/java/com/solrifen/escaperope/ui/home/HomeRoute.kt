/*
 * Builds the home screen from the app's and the host's flows and passes their values down to
 * HomeScreen and the sheets. It also keeps three things in remembered state: the chosen device,
 * the open sheet, and the content waiting for a device. Content arrives in one of three ways:
 * handed in by the host, dropped on the screen, or taken from a tile. It goes straight to the
 * selected device, or waits in toSend until the device picker sends it or is dismissed. Effects
 * keyed on app and host run the device search and the history and hand-in collectors. The sheets,
 * device sheet, receipt sheet and Questions are drawn over the screen in that order.
 */
package com.solrifen.escaperope.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.shared.app.EscapeRope
import com.solrifen.escaperope.shared.app.activeTransfers
import com.solrifen.escaperope.shared.app.waitingTransfers
import com.solrifen.escaperope.shared.receiving.ReceivingState
import com.solrifen.escaperope.ui.components.LocalReceiveFolder
import com.solrifen.escaperope.ui.questions.Questions
import com.solrifen.escaperope.ui.questions.SendConfirmations
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.receiving_cannot_listen_body
import com.solrifen.escaperope.ui.resources.receiving_cannot_listen_title
import com.solrifen.escaperope.ui.resources.receiving_not_advertised_body
import com.solrifen.escaperope.ui.resources.receiving_not_advertised_title
import com.solrifen.escaperope.ui.resources.receiving_off_body
import com.solrifen.escaperope.ui.resources.receiving_off_title
import com.solrifen.escaperope.ui.resources.receiving_turn_on
import com.solrifen.escaperope.ui.resources.unsaved_body
import com.solrifen.escaperope.ui.resources.unsaved_title
import com.solrifen.escaperope.ui.sheets.DeviceActionsImpl
import com.solrifen.escaperope.ui.sheets.DevicePickerSheet
import com.solrifen.escaperope.ui.sheets.DeviceSheet
import com.solrifen.escaperope.ui.sheets.HistorySheet
import com.solrifen.escaperope.ui.sheets.SettingsSheet
import com.solrifen.escaperope.ui.sheets.TextSheet
import com.solrifen.escaperope.ui.theme.EscapeRopeTheme
import kotlin.time.Clock
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** Hands what was handed in to the state that holds what is to be sent. */
internal fun setToSend(toSend: MutableState<Any?>, value: Any?) {
    // A non-null value becomes pending on the next recomposition of HomeRoute, and with no other
    // sheet open that brings up the device picker.
    toSend.value = value
}

/**
 * The home screen joined to [app] and [host]: it looks for devices while shown, holds the chosen
 * device, the open sheet and what waits to be sent (handed in or dropped), and shows the
 * snackbars, receipts and questions ([confirmations] and the app's offers).
 */
@Composable
internal fun <C> HomeRoute(app: EscapeRope, confirmations: SendConfirmations, host: HomeHost<C>) {
    // Actions passed to the sheets run through runAction in this scope, so they are cancelled when
    // the route leaves composition.
    val scope = rememberCoroutineScope()
    val launch: (suspend () -> Unit) -> Unit = { action -> scope.launch { runAction(action) } }
    val nearby by app.nearby.collectAsState()
    // remember(app) keeps one flow across recompositions, so the collection does not restart; the
    // list is empty until the first emission.
    val transfers by remember(app) { app.activeTransfers() }.collectAsState(emptyList())
    val waiting by remember(app) { app.waitingTransfers() }.collectAsState(emptyList())
    val history by app.history.entries.collectAsState()
    val settings by app.settings.settings.collectAsState()
    val devices by app.trust.devices.collectAsState()
    val receiving by app.receiving.collectAsState()
    val unsaved by app.unsaved.collectAsState()
    // Keyed on host like the transfer flows above, so a new host gives new flows and a fresh empty
    // start.
    val received by remember(host) { host.received }.collectAsState(emptyList())
    val receipts by remember(host) { host.receipts }.collectAsState(emptyList())
    // Null when the host has no receive folder flow; that null is what LocalReceiveFolder provides
    // below.
    val folder = host.receiveFolder?.collectAsState()?.value
    val snackbar = remember { SnackbarHostState() }
    var sheet by remember { mutableStateOf(Sheet.None) }
    // Kept even after the device leaves nearby; selected falls back to the first nearby device
    // until it returns.
    var chosen by remember { mutableStateOf<DeviceId?>(null) }
    // The trusted device whose DeviceSheet is open; null means none is open.
    var deviceShown by remember { mutableStateOf<DeviceId?>(null) }
    // What waits for a device: handed in or dropped, always a C.
    val toSend = remember { mutableStateOf<Any?>(null) }
    // The cast is not checked at run time for the type parameter, so it holds only while every
    // write to toSend is a C.
    @Suppress("UNCHECKED_CAST")
    val pending = toSend.value as C?
    val nowMillis = Clock.System.now().toEpochMilliseconds()

    // Looks for devices for as long as the home screen is shown.
    LaunchedEffect(app) { lookForDevices(app) }
    // History entries go to SnackbarCollector for as long as app stays the same.
    LaunchedEffect(app) { app.history.entries.collect(SnackbarCollector(snackbar)) }
    // Each hand-in overwrites whatever was pending before it.
    LaunchedEffect(host) { host.handedIn.collect(ToSendCollector(toSend)) }

    // The chosen device while it is nearby, else the first one nearby.
    val selected = nearby.firstOrNull { it.id == chosen } ?: nearby.firstOrNull()
    // With no device selected the content waits in toSend, which opens the picker; otherwise it
    // goes to the host, and a failed send shows a snackbar.
    val send: (C) -> Unit = { content ->
        if (selected == null) toSend.value = content
        else host.send(selected, content) { scope.launch { showCannotSendMessage(snackbar) } }
    }
    // The empty-nearby check comes first, so with no device in reach no tile opens a sheet or asks
    // the host to pick.
    val onTile: (Tile) -> Unit = { tile ->
        when {
            nearby.isEmpty() -> scope.launch { showNoDevicesMessage(snackbar) }
            tile == Tile.Text -> sheet = Sheet.Text
            // send returns Unit, never null, so the empty-clipboard message shows only when
            // host.clipboard() returns null.
            tile == Tile.Clipboard -> host.clipboard()?.let(send) ?: scope.launch { showClipboardEmptyMessage(snackbar) }
            else -> host.pick(tile, send)
        }
    }
    // Built once per host, so HomeScreen gets the same actions object on every recomposition.
    val receivedActions = remember(host) {
        ReceivedActions(
            open = OpenReceived(host),
            share = ShareReceived(host).takeIf { host.canShare },
            remove = RemoveReceived(host),
            clear = ClearReceived(host),
            showInDownloads = ShowReceivedFiles(host),
        )
    }
    // share is null wherever the host cannot share.
    val receiptActions = remember(host) {
        ReceiptActions(
            open = OpenReceived(host),
            share = ShareReceived(host).takeIf { host.canShare },
            showInDownloads = { host.showReceivedFiles() },
            thumbnail = host::thumbnail,
        )
    }
    // The host's network obstacle first, then whatever stands in the way of receiving.
    val obstacle = host.networkObstacle ?: when {
        // Receiving switched off is the only obstacle here with a button, and the button turns
        // receiving back on through launch.
        !settings.receiving -> Obstacle(
            stringResource(Res.string.receiving_off_title),
            stringResource(Res.string.receiving_off_body),
            stringResource(Res.string.receiving_turn_on),
            quiet = true,
        ) { launch { turnOnReceiving(app) } }
        // Checked only when receiving is on in the settings, since the case above catches it
        // otherwise.
        receiving == ReceivingState.CannotListen -> Obstacle(
            stringResource(Res.string.receiving_cannot_listen_title),
            stringResource(Res.string.receiving_cannot_listen_body),
        )
        (receiving as? ReceivingState.On)?.advertised == false -> Obstacle(
            stringResource(Res.string.receiving_not_advertised_title),
            stringResource(Res.string.receiving_not_advertised_body),
            quiet = true,
        )
        // Shown only when none of the receiving cases above applies.
        unsaved.isNotEmpty() -> Obstacle(
            stringResource(Res.string.unsaved_title),
            stringResource(Res.string.unsaved_body),
            quiet = true,
        )
        else -> null
    }
    // One target object per host, writing into the same toSend that hand-ins use.
    val drops = remember(host) {
        object : DragAndDropTarget {
            override fun onDrop(event: DragAndDropEvent): Boolean {
                // A null from host.dropped returns false before toSend is written, so the drop is
                // refused and any pending content stays as it was.
                toSend.value = host.dropped(event) ?: return false
                return true
            }
        }
    }

    // Black in place of the dark background where the settings ask for it.
    EscapeRopeTheme(blackBackground = settings.blackBackground) { CompositionLocalProvider(LocalReceiveFolder provides folder) {
        val fill = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)
        // The { true } filter lets every drag session reach the target; onDrop alone decides
        // whether a drop is taken.
        Box(if (host.acceptsDrops) fill.dragAndDropTarget({ true }, drops) else fill) {
            HomeScreen(
                nearby = nearby,
                selected = selected,
                transfers = transfers,
                history = history,
                obstacle = obstacle,
                nowMillis = nowMillis,
                onSettings = { sheet = Sheet.Settings },
                onSwitchDevice = { sheet = Sheet.DevicePicker },
                onTile = onTile,
                onHistory = { sheet = Sheet.History },
                waiting = waiting,
                received = receivedOnHome(received, settings),
                receivedActions = receivedActions,
                receivesOnlyWhileOpen = host.receivesOnlyWhileOpen,
                onClose = host.close,
            )
            // Sits inside the Box after HomeScreen, so snackbars draw over the screen at its
            // bottom edge.
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
        }

        when (sheet) {
            // Choosing a device only sets deviceShown and leaves this sheet open, so the
            // DeviceSheet below draws on top of it.
            Sheet.Settings -> SettingsSheet(app, host, launch, onDevice = { deviceShown = it.id }, onDismiss = { sheet = Sheet.None })
            Sheet.History -> HistorySheet(
                entries = history,
                nowMillis = nowMillis,
                onRemove = { entry -> launch { removeHistoryEntry(app, entry) } },
                onClear = { launch { clearHistory(app) } },
                onDismiss = { sheet = Sheet.None },
            )
            // The text sheet closes before send runs; with no device selected, the text then waits
            // in toSend and the picker takes the text sheet's place.
            Sheet.Text -> TextSheet(selected, onSend = { text -> sheet = Sheet.None; send(host.text(text)) }, onDismiss = { sheet = Sheet.None })
            // What waits to be sent opens the picker by itself.
            Sheet.DevicePicker, Sheet.None -> if (sheet == Sheet.DevicePicker || pending != null) {
                // Also opens with no sheet set whenever pending is non-null, so content waiting in
                // toSend brings up the picker by itself.
                DevicePickerSheet(
                    nearby = nearby,
                    selected = selected,
                    toSend = pending?.let(host::describe),
                    onChoose = { chosen = it.id },
                    onSend = { device ->
                        toSend.value = null
                        sheet = Sheet.None
                        chosen = device.id
                        if (pending != null) host.send(device, pending) { scope.launch { showCannotSendMessage(snackbar) } }
                    },
                    onDismiss = { toSend.value = null; sheet = Sheet.None },
                )
            }
        }

        // Shown only while deviceShown matches a trusted device, so the sheet goes away if that
        // device leaves the trust list; key gives each device its own remembered
        // DeviceActionsImpl.
        devices.firstOrNull { it.id == deviceShown }?.let { device ->
            key(device.id) {
                // mirroringToIt is null where the host does not mirror notifications, and
                // otherwise true only for the device that settings mirror to.
                DeviceSheet(
                    device = device,
                    mirroringToIt = if (host.mirrorsNotifications) settings.mirrorNotificationsTo == device.id else null,
                    actions = remember { DeviceActionsImpl(app, device.id, launch, host::readyToMirror) { deviceShown = null } },
                    onDismiss = { deviceShown = null },
                )
            }
        }

        // One receipt at a time; the key gives each receipt fresh sheet state, and onDone tells
        // the host to let nextReceipt move on.
        nextReceipt(receipts)?.let { receipt ->
            key(receipt.id) { ReceiptSheet(receipt, receiptActions, onDone = { host.done(receipt) }) }
        }

        // Composed last, so its question sheets draw above everything else.
        Questions(app, confirmations)
    } }
}
