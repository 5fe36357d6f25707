package com.solrifen.escaperope.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.awt.SwingWindow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowDecoration
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState

import com.solrifen.escaperope.desktop.resources.Res
import com.solrifen.escaperope.desktop.resources.file_dialog_files
import com.solrifen.escaperope.desktop.resources.file_dialog_folder
import com.solrifen.escaperope.desktop.resources.file_dialog_photos
import com.solrifen.escaperope.desktop.resources.file_type_photos
import com.solrifen.escaperope.desktop.resources.no_identity_body
import com.solrifen.escaperope.desktop.windows.roundCorners
import com.solrifen.escaperope.shared.app.DesktopOs
import com.solrifen.escaperope.shared.app.EscapeRope
import com.solrifen.escaperope.ui.NoIdentityScreen
import com.solrifen.escaperope.ui.components.LocalDesktopChrome
import com.solrifen.escaperope.ui.components.LocalDesktopLayout
import com.solrifen.escaperope.ui.home.HomeRoute
import com.solrifen.escaperope.ui.questions.OfferQuestionContent
import com.solrifen.escaperope.ui.questions.SendConfirmationContent
import com.solrifen.escaperope.ui.questions.SendConfirmations
import com.solrifen.escaperope.ui.resources.Res as CommonRes
import com.solrifen.escaperope.ui.resources.app_name
import com.solrifen.escaperope.ui.theme.EscapeRopeTheme

import java.awt.Desktop
import java.awt.Dimension
import java.awt.Frame
import java.awt.Point
import java.awt.Window

import org.jetbrains.compose.resources.stringResource

/** Width and height of the tray panel, in dp. */
private val PANEL_SIZE = DpSize(400.dp, 680.dp)
/** Size of an incoming-request question panel, in dp (smaller than the panel). */
private val QUESTION_SIZE = DpSize(400.dp, 330.dp)
/** The top margin a sheet gives a question, which a question window gives it too. */
private val QUESTION_TOP = Modifier.padding(top = 22.dp)

/**
 * Renders whichever panel is currently open, if any. At most one window is live at a time.
 *
 * Precedence: while the panel is open it is shown regardless of pending requests
 * (they wait behind it); once it closes, the first pending send confirmation is
 * asked; then the first pending incoming offer.
 */
@Composable
fun Panels(desktop: DesktopApp) {
    val state by desktop.state.collectAsState()
    val panelOpen by desktop.panelOpen.collectAsState()
    if (panelOpen) {
        PanelWindow(
            size = PANEL_SIZE,
            anchor = desktop.anchor,
            onClose = desktop::closePanel,
            onKeyEvent = { panelKey(it, desktop) },
        ) {
            // The owner is read lazily, so the host gets the current window's frame whenever it
            // asks for it.
            HomePanel(desktop, state, owner = { window })
        }
    }
    // Questions need a ready app, because offers come from the app's prompt queue.
    val app = (state as? AppState.Ready)?.app
    // Questions wait while the panel is open.
    if (app != null && !panelOpen) QuestionPanel(app, desktop.confirmations)
}

/**
 * Ctrl+V (Cmd+V on macOS) pastes the system clipboard once the app is ready.
 * Returns whether the keystroke was a paste.
 */
private fun panelKey(event: KeyEvent, desktop: DesktopApp): Boolean {
    // A paste is a key-down of V with Meta on macOS or Ctrl elsewhere. Key-up and repeats of other
    // keys do not count.
    val paste = event.type == KeyEventType.KeyDown &&
        event.key == Key.V &&
        if (DesktopOs.current() == DesktopOs.MacOs) event.isMetaPressed else event.isCtrlPressed
    // Before the app is ready the clipboard is not read, but the keystroke is still reported as a
    // paste and so consumed.
    if (paste && desktop.state.value is AppState.Ready) {
        desktop.paste(systemClipboardContents())
    }
    return paste
}

/** The tray panel: the real Home screen inside a frameless, panel-sized window. */
@Composable
fun HomePanel(desktop: DesktopApp, state: AppState, owner: () -> Frame) {
    // The back gesture closes the panel.
    NavigationBackHandler(state = rememberNavigationEventState(NavigationEventInfo.None), onBackCompleted = desktop::closePanel)
    when (state) {
        // Blank until startup finishes.
        AppState.Starting -> Unit
        AppState.NoIdentity -> NoIdentityScreen(
            message = stringResource(Res.string.no_identity_body, desktop.dataFolder.toString()),
        )
        is AppState.Ready -> {
            val texts = PickerTexts(
                files = stringResource(Res.string.file_dialog_files),
                photos = stringResource(Res.string.file_dialog_photos),
                photoType = stringResource(Res.string.file_type_photos),
                folder = stringResource(Res.string.file_dialog_folder),
            )
            // One host per app instance.
            val host = remember(state.app) {
                DesktopHomeHost(desktop, state.app, owner, texts)
            }
            HomeRoute(app = state.app, confirmations = desktop.confirmations, host = host)
        }
    }
}

/**
 * A borderless, always-on-top window showing a panel's content, shared by the
 * tray panel and every question panel.
 *
 * [onKeyEvent] is forwarded to the window as its key handler; it returns whether
 * it consumed the event.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun PanelWindow(
    size: DpSize,
    anchor: Point?,
    onClose: () -> Unit = {},
    onKeyEvent: (KeyEvent) -> Boolean = { false },
    content: @Composable FrameWindowScope.() -> Unit,
) {
    // The position is computed from the anchor when the window state is first remembered; later
    // anchor changes do not move an open window.
    val state = rememberWindowState(position = positionFor(size, anchor), size = size)
    val title = stringResource(CommonRes.string.app_name)
    val decoration = WindowDecoration.Undecorated()
    // On Windows the panel is a utility window.
    val create = remember {
        { window: ComposeWindow ->
            if (DesktopOs.current() == DesktopOs.Windows) window.type = Window.Type.UTILITY
        }
    }
    SwingWindow(
        onCloseRequest = onClose,
        state = state,
        title = title,
        decoration = decoration,
        resizable = false,
        alwaysOnTop = true,
        onKeyEvent = onKeyEvent,
        init = create,
    ) {
        val windows = DesktopOs.current() == DesktopOs.Windows
        LaunchedEffect(Unit) {
            // Corner rounding needs the native window handle, so it runs in an effect after the
            // window exists, and only on Windows.
            if (windows) roundCorners(this@SwingWindow.window.windowHandle)
            // Raising the window after it is created brings a new panel in front of the
            // application that had focus.
            comeForward(window)
        }
        EscapeRopeTheme {
            // Remembered so the chrome object, and anything that depends on its identity, stays
            // the same across recompositions of this window.
            val chrome = remember { PanelChrome(this@SwingWindow) }
            CompositionLocalProvider(LocalDesktopLayout provides true, LocalDesktopChrome provides chrome) {
                // No border on Windows; elsewhere a thin outline edges the panel.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    border = if (windows) null else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    content = { content() },
                )
            }
        }
    }
}

/**
 * Where a panel of [size] opens near [pointer], per [placeNear].
 */
private fun positionFor(size: DpSize, pointer: Point?): WindowPosition {
    // On Windows the panel is placed without the pointer anchor.
    val anchor = if (DesktopOs.current() == DesktopOs.Windows) null else pointer
    val place = placeNear(
        anchor = anchor,
        size = Dimension(size.width.value.toInt(), size.height.value.toInt()),
        screen = usableScreen(anchor),
        os = DesktopOs.current(),
    )
    return WindowPosition(place.x.dp, place.y.dp)
}

/** The question panel for the first pending request, if any. */
@Composable
private fun QuestionPanel(app: EscapeRope, confirmations: SendConfirmations) {
    val pending by confirmations.pending.collectAsState()
    val offers by app.prompts.pending.collectAsState()
    val request = pending.firstOrNull()
    val offer = offers.firstOrNull()

    // Keyed on the request shown, so each request gets a fresh window.
    key(request ?: offer) {
        if (request != null) {
            PanelWindow(size = QUESTION_SIZE, anchor = null) {
                SendConfirmationContent(
                    device = request.device,
                    onConfirm = remember(request) { request::confirm },
                    onRefuse = remember(request) { request::refuse },
                    modifier = QUESTION_TOP,
                )
            }
        } else if (offer != null) {
            PanelWindow(size = QUESTION_SIZE, anchor = null) {
                OfferQuestionContent(
                    request = offer.request,
                    onAccept = remember(offer) { offer::accept },
                    onDecline = remember(offer) { offer::decline },
                    modifier = QUESTION_TOP,
                )
            }
        }
    }
}

/**
 * Asks the OS to bring this application to the front where supported, then raises
 * [window] by briefly making it always on top.
 */
fun comeForward(window: Window? = null) {
    val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
    // The foreground request is made only when both the desktop API and this action are supported;
    // otherwise only the window itself is raised.
    if (desktop != null && desktop.isSupported(Desktop.Action.APP_REQUEST_FOREGROUND)) {
        desktop.requestForeground(true)
    }
    if (window == null) return
    val staysOnTop = window.isAlwaysOnTop
    // Saves the window's own always-on-top flag so the temporary raise can be undone; panel
    // windows already have it set, so for them the flag stays on.
    window.isAlwaysOnTop = true
    window.toFront()
    window.requestFocus()
    // Restores the saved flag after the raise, so a window that was not always on top does not
    // stay pinned above others.
    window.isAlwaysOnTop = staysOnTop
}
