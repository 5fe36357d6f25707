package com.solrifen.escaperope.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.TrayState
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import com.solrifen.escaperope.desktop.resources.Res
import com.solrifen.escaperope.desktop.resources.tray_icon
import com.solrifen.escaperope.desktop.resources.menu_quit
import com.solrifen.escaperope.desktop.resources.menu_starting
import com.solrifen.escaperope.desktop.resources.menu_details
import com.solrifen.escaperope.desktop.resources.menu_open
import com.solrifen.escaperope.desktop.resources.menu_send_files
import com.solrifen.escaperope.desktop.resources.menu_send_clipboard
import com.solrifen.escaperope.desktop.resources.menu_receiving
import com.solrifen.escaperope.desktop.resources.menu_known_only
import com.solrifen.escaperope.desktop.resources.menu_launch_at_login
import com.solrifen.escaperope.desktop.resources.menu_transfer_incoming
import com.solrifen.escaperope.desktop.resources.menu_transfer_outgoing
import com.solrifen.escaperope.desktop.resources.file_dialog_files
import com.solrifen.escaperope.ui.resources.app_name
import com.solrifen.escaperope.ui.resources.no_identity_title
import com.solrifen.escaperope.ui.resources.action_pause
import com.solrifen.escaperope.ui.resources.action_resume
import com.solrifen.escaperope.ui.resources.action_cancel
import com.solrifen.escaperope.ui.resources.Res as UiRes
import com.solrifen.escaperope.ui.icons.ropeLogo
import com.solrifen.escaperope.ui.home.label
import com.solrifen.escaperope.ui.fraction
import com.solrifen.escaperope.ui.deviceNameOrUnknown
import com.solrifen.escaperope.ui.what
import com.solrifen.escaperope.shared.app.ActiveTransfer
import com.solrifen.escaperope.shared.app.DesktopOs
import com.solrifen.escaperope.shared.app.EscapeRope
import com.solrifen.escaperope.shared.app.activeTransfers

import kotlinx.coroutines.launch

/** The tray icon and the menu behind it. */
@Composable
fun ApplicationScope.AppTray(
    desktop: DesktopApp,
    tray: TrayState,
    windowsTray: WindowsTrayIcon?,
    onQuit: () -> Unit,
) {
    // Built before the branch so both the native Windows tray and the Compose tray render the same
    // entries.
    val entries = trayEntries(desktop, onQuit)
    val tooltip = stringResource(UiRes.string.app_name)

    // When a native Windows tray icon is available it carries the menu; otherwise Compose's own
    // tray draws here.
    if (windowsTray != null) {
        WindowsTray(
            windowsTray,
            painterResource(Res.drawable.tray_icon),
            tooltip,
            entries,
        )
        // Returning here keeps the Compose tray from also being created, so only one icon appears.
        return
    }

    // macOS gets the vector logo; the other desktops use the tray icon resource.
    val icon =
        if (DesktopOs.current() == DesktopOs.MacOs) {
            rememberVectorPainter(ropeLogo)
        } else {
            painterResource(Res.drawable.tray_icon)
        }
    Tray(
        icon = icon,
        state = tray,
        tooltip = tooltip,
        // A click on the icon opens the panel.
        onAction = desktop::openPanel,
    ) {
        // Menus are drawn by AWT, so labels go through trayMenuText first.
        AwtItems(entries)
    }
}

/** The tray menu as data, depending on the app's state. */
@Composable
private fun trayEntries(
    desktop: DesktopApp,
    onQuit: () -> Unit,
): List<TrayEntry> {
    val state by desktop.state.collectAsState()
    // Built once and shared by every branch, so Quit is always the last entry whatever the state.
    val quit = TrayEntry.Action(stringResource(Res.string.menu_quit), onClick = onQuit)

    // Captured into current so the Ready branch can read current.app through the smart cast; the
    // delegated state property itself can't be smart-cast.
    return when (val current = state) {
        AppState.Starting -> listOf(
            TrayEntry.Action(stringResource(Res.string.menu_starting), enabled = false) {},
            TrayEntry.Separator,
            quit,
        )
        // No identity: the menu names the state, points to the panel and keeps Quit.
        AppState.NoIdentity -> listOf(
            TrayEntry.Action(stringResource(UiRes.string.no_identity_title), enabled = false) {},
            TrayEntry.Action(stringResource(Res.string.menu_details), onClick = desktop::openPanel),
            TrayEntry.Separator,
            quit,
        )
        is AppState.Ready -> appEntries(desktop, current.app) + listOf(TrayEntry.Separator, quit)
    }
}

/** The part of the menu that doesn't exist before there is an app. */
@Composable
private fun appEntries(
    desktop: DesktopApp,
    app: EscapeRope,
): List<TrayEntry> {
    // Settings writes from the toggle handlers run in this scope, which is tied to this
    // composition.
    val scope = rememberCoroutineScope()
    val settings by app.settings.settings.collectAsState()
    // Starts empty and restarts collection when app changes, so the menu shows no transfer lines
    // until the first emission arrives.
    val transfers by
        produceState(emptyList<ActiveTransfer>(), app) { app.activeTransfers().collect { value = it } }

    // Resolved here, since the click handlers below can't call stringResource.
    val pause = stringResource(UiRes.string.action_pause)
    val resume = stringResource(UiRes.string.action_resume)
    val cancel = stringResource(UiRes.string.action_cancel)
    val filesTitle = stringResource(Res.string.file_dialog_files)

    // Null when the desktop has no login item, which hides the toggle below; when present it is
    // collected like the settings so the checkbox follows the real state.
    val login = desktop.loginItem?.on?.collectAsState()

    return buildList {
        // Active transfers first, each as a submenu with its actions.
        transfers.forEach { transfer ->
            val status = transfer.status
            val actions =
                buildList {
                    // Moving gets Pause, a Paused transfer paused on this side gets Resume, and
                    // any other status gets neither; Cancel is added in every case.
                    when (status) {
                        is ActiveTransfer.Status.Moving ->
                            add(TrayEntry.Action(pause, onClick = transfer::pause))
                        // Only a pause made on this side can be resumed from here.
                        is ActiveTransfer.Status.Paused -> if (status.byMe) {
                            add(TrayEntry.Action(resume, onClick = transfer::resume))
                        }
                        else -> {}
                    }
                    add(TrayEntry.Action(cancel, onClick = transfer::cancel))
                }
            // Each transfer becomes a submenu titled by its status line, so the transfer list adds
            // one top-level line per transfer.
            add(TrayEntry.Group(transfer.line(), actions))
        }
        // The separator is added only when there are transfer lines, so the menu never opens with
        // a bare separator.
        if (transfers.isNotEmpty()) {
            add(TrayEntry.Separator)
        }
        add(TrayEntry.Action(stringResource(Res.string.menu_open), onClick = desktop::openPanel))
        add(
            TrayEntry.Action(
                stringResource(Res.string.menu_send_files),
                onClick = {
                    // An empty result means the picker was cancelled; nothing is handed over then.
                    val files = chooseFiles(null, filesTitle, null, DesktopOs.current())
                        .takeIf { it.isNotEmpty() }
                    if (files != null) desktop.hand(DesktopContent.Files(files))
                },
            ),
        )
        add(
            TrayEntry.Action(
                stringResource(Res.string.menu_send_clipboard),
                onClick = { desktop.paste(systemClipboardContents()) },
            ),
        )
        add(TrayEntry.Separator)
        // Toggles show the value from the settings flow, not the clicked value; a click only
        // launches an update, and the checkbox changes once the new settings are collected.
        add(
            TrayEntry.Toggle(stringResource(Res.string.menu_receiving), settings.receiving) { on ->
                scope.launch { app.settings.update { it.copy(receiving = on) } }
            },
        )
        add(
            TrayEntry.Toggle(stringResource(Res.string.menu_known_only), settings.knownDevicesOnly) { on ->
                scope.launch { app.settings.update { it.copy(knownDevicesOnly = on) } }
            },
        )
        // Only shown when the platform offers a login item.
        if (login != null) {
            add(
                TrayEntry.Toggle(
                    stringResource(Res.string.menu_launch_at_login),
                    login.value,
                    onChange = desktop::setLaunchAtLogin,
                ),
            )
        }
    }
}

/** One menu line for a transfer: what it is and where it stands. */
@Composable
private fun ActiveTransfer.line(): String {
    val status = status
    // Moving shows a whole percentage, truncated: a fraction of 0.999 shows as "99%", never
    // "100%". Other statuses use their label with the device name.
    val progress =
        when (status) {
            is ActiveTransfer.Status.Moving -> "${(status.fraction * 100).toInt()}%"
            else -> status.label(deviceNameOrUnknown(deviceName))
        }
    return stringResource(
        if (incoming) Res.string.menu_transfer_incoming else Res.string.menu_transfer_outgoing,
        offer.what(),
        progress,
    )
}

/** Renders the entries as AWT tray menu items. */
@Composable
private fun MenuScope.AwtItems(entries: List<TrayEntry>) {
    entries.forEach { entry ->
        when (entry) {
            is TrayEntry.Action ->
                Item(entry.text.trayMenuText(), enabled = entry.enabled, onClick = entry.onClick)
            is TrayEntry.Toggle ->
                CheckboxItem(entry.text.trayMenuText(), entry.checked, onCheckedChange = entry.onChange)
            is TrayEntry.Group -> Menu(entry.text.trayMenuText()) { AwtItems(entry.entries) }
            // Separator is an object, so it is matched by equality rather than by type.
            TrayEntry.Separator -> Separator()
        }
    }
}

/**
 * Flattens typographic punctuation for AWT menus.
 */
fun String.trayMenuText(): String = buildString(length) {
    // Each mapped character becomes one ASCII character except the ellipsis, which becomes three,
    // so the result can be longer than the input; the capacity from length is only a starting
    // size. Example: "Send…" (5 chars) becomes "Send..." (8 chars).
    for (ch in this@trayMenuText) {
        when (ch) {
            '\u2013', '\u2014' -> append('-') // en dash, em dash
            '\u2018', '\u2019' -> append('\'') // single quotes
            '\u201C', '\u201D' -> append('"') // double quotes
            '\u2026' -> append("...")  // ellipsis
            else -> append(ch)
        }
    }
}
