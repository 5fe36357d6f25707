/*
 * Shows a tray icon with a tooltip and a Compose context menu for the desktop app. WindowsTray
 * turns the painter into an AWT image with trayImage and passes it, with the tooltip, to the
 * WindowsTrayIcon. It also watches the icon's menuAt state: a non-null anchor point puts a
 * TrayMenuWindow into composition, and setting menuAt back to null takes it out. The menu content
 * is built recursively by MenuEntries from TrayEntry values, and each clickable line is drawn by
 * MenuRow. Picking a row, pressing Escape and the focus-loss listener all get the same onClose
 * callback, which resets menuAt.
 */
package com.solrifen.escaperope.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingWindow
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowDecoration
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import com.solrifen.escaperope.ui.icons.ropeCheck
import com.solrifen.escaperope.ui.theme.EscapeRopeTheme

import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.Point
import java.awt.Rectangle
import java.awt.SystemTray
import java.awt.Window
import java.awt.event.ComponentEvent
import kotlin.math.max

/**
 * The Windows tray glue: shows the [WindowsTrayIcon] with its tooltip and renders the context
 * menu as an always-on-top undecorated themed window, closing it on Escape or when it loses focus.
 */
@Composable
fun WindowsTray(
    tray: WindowsTrayIcon,
    icon: Painter,
    tooltip: String,
    entries: List<TrayEntry>,
) {
    // Convert once per icon change.
    val image = remember(icon) { trayImage(icon) }
    // Keyed on both image and tooltip, so a change to either re-runs show with the current pair.
    LaunchedEffect(image, tooltip) { tray.show(image, tooltip) }
    // Keyed on the tray instance, so the disposable result is rebuilt only if a different tray is
    // passed in.
    DisposableEffect(tray) { WindowsTrayDisposable(tray) }
    // menuAt is read as Compose state, so assigning it elsewhere (as onClose does) recomposes this
    // function and adds or removes the menu window.
    val menuAt by tray.menuAt.collectAsState()
    // A local copy lets Kotlin smart-cast to non-null, which a delegated property does not allow.
    val at = menuAt
    if (at != null) {
        TrayMenuWindow(
            at = at,
            entries = entries,
            onClose = { tray.menuAt.value = null },
        )
    }
}

/**
 * Rasterizes the icon at the system tray icon size, scaled for the default screen.
 */
private fun trayImage(icon: Painter): Image {
    // Uses the horizontal scale of the default screen's transform as the density, even when the
    // tray is on another monitor.
    val density = GraphicsEnvironment.getLocalGraphicsEnvironment()
        .defaultScreenDevice.defaultConfiguration.defaultTransform.scaleX
    // Tray icon size in device pixels.
    val size = SystemTray.getSystemTray().trayIconSize.width * density
    // Example: a reported tray width of 16 at scaleX 1.5 gives a 24 by 24 pixel image rendered at
    // density 1.5. A non-integer product is kept as a fractional size.
    return icon.toAwtImage(
        density = Density(density.toFloat()),
        layoutDirection = LayoutDirection.Ltr,
        size = Size(size.toFloat(), size.toFloat()),
    )
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun TrayMenuWindow(
    at: Point,
    entries: List<TrayEntry>,
    onClose: () -> Unit,
) {
    // The anchor's x and y are used unchanged as dp values. An unspecified size lets the window
    // take the size of its content.
    val state = rememberWindowState(
        position = WindowPosition(at.x.dp, at.y.dp),
        size = DpSize.Unspecified,
    )
    // Escape on key down returns true, which consumes the event and closes the menu. Every other
    // key returns false and is passed on.
    SwingWindow(
        onCloseRequest = onClose,
        state = state,
        title = "",
        decoration = WindowDecoration.Undecorated(),
        resizable = false,
        alwaysOnTop = true,
        onKeyEvent = { event ->
            (event.type == KeyEventType.KeyDown && event.key == Key.Escape).also { if (it) onClose() }
        },
        init = { it.type = Window.Type.UTILITY },
    ) {
        // Keyed on Unit, so the window is raised and asked for focus once, when the menu window
        // first enters composition.
        LaunchedEffect(Unit) {
            window.toFront()
            window.requestFocus()
        }
        // Close once the menu loses focus, and keep it on screen whenever its size changes.
        DisposableEffect(window) {
            val leaving = LeavingWindowListener(onClose)
            val sized = SizedComponentListener(this@SwingWindow, at)
            window.addWindowFocusListener(leaving)
            window.addComponentListener(sized)
            // Calls the resize handler once by hand with a synthetic event, so the current size is
            // handled at once instead of only after the first real resize.
            sized.componentResized(ComponentEvent(window, ComponentEvent.COMPONENT_RESIZED))
            // The window and both listeners are handed to the disposable returned for this effect.
            TrayMenuWindowDisposable(this@SwingWindow, leaving, sized)
        }
        EscapeRopeTheme {
            Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
                val focusManager = LocalFocusManager.current
                val focusRequester = remember { FocusRequester() }
                // Runs once, so the Column below asks for keyboard focus when the menu first
                // appears.
                LaunchedEffect(Unit) { requestMenuFocus(focusRequester) }
                // Arrow keys move the keyboard focus between the rows.
                val moveFocus = remember(focusManager) { MenuKeyHandler(focusManager) }
                // IntrinsicSize.Max makes the column as wide as its widest row, with at least
                // 220dp. Each row then fills that width, so highlights line up. focusRequester
                // comes before focusable so the requester targets this focusable column.
                Column(
                    modifier = Modifier
                        .width(IntrinsicSize.Max)
                        .widthIn(min = 220.dp)
                        .padding(4.dp)
                        .focusRequester(focusRequester)
                        .focusable()
                        .onPreviewKeyEvent(moveFocus),
                ) { MenuEntries(entries, onClose, nested = false) }
            }
        }
    }
}

@Composable
private fun MenuEntries(entries: List<TrayEntry>, onClose: () -> Unit, nested: Boolean) {
    // Groups recurse with nested set to true. A group inside a group gets the same 16dp inset as a
    // single level of nesting.
    entries.forEach { entry ->
        when (entry) {
            is TrayEntry.Action -> MenuRow(entry.text, entry.enabled, checked = false, nested = nested) {
                // The menu is closed before the callback runs, so it is already dismissed even if
                // onClick throws.
                onClose(); entry.onClick()
            }
            is TrayEntry.Toggle -> MenuRow(entry.text, enabled = true, checked = entry.checked, nested = nested) {
                // Passes the negated state: a checked toggle reports false, and an unchecked one
                // reports true.
                onClose(); entry.onChange(!entry.checked)
            }
            is TrayEntry.Group -> {
                // Group heading, followed by its entries as nested rows.
                Text(
                    text = entry.text,
                    modifier = Modifier.padding(start = 12.dp, top = 6.dp, end = 16.dp, bottom = 2.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The heading above is plain text with no click handler, so only the nested rows
                // respond to clicks.
                MenuEntries(entry.entries, onClose, nested = true)
            }
            // Matched without is, so Separator is a single object rather than a class.
            TrayEntry.Separator -> HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }
    }
}

@Composable
private fun MenuRow(text: String, enabled: Boolean, checked: Boolean, nested: Boolean, onClick: () -> Unit) {
    // Disabled rows use the text colour at 38% alpha for both the label and the check mark.
    val color = if (enabled) MaterialTheme.colorScheme.onSurface
        else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
    // A tinted state layer behind the row; keyboard focus gets the same layer as pointer hover.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    // Disabled rows are never highlighted, even when hovered or focused.
    val highlighted = enabled && (hovered || focused)
    val background = if (highlighted) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
        else Color.Transparent
    // Entries inside a group get a deeper start inset.
    val startInset = if (nested) 16.dp else 4.dp
    // clip comes before background so the highlight has rounded corners. clickable comes before
    // padding so the padded area also takes clicks. indication is null, so the tinted background
    // is the only hover or press feedback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .background(background)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .heightIn(min = 32.dp)
            .padding(start = startInset, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Start lane for the check mark.
        Box(modifier = Modifier.width(28.dp), contentAlignment = Alignment.Center) {
            // The 28dp lane is always reserved, so labels line up whether a row is checked or not.
            if (checked) {
                Icon(ropeCheck, contentDescription = null, Modifier.size(16.dp), tint = color)
            }
        }
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = color,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Places the menu above the anchor when there is room, otherwise below it; flips it left of the
 * anchor when it would pass the right screen edge, then clamps it to the screen.
 */
fun menuPlacement(at: Point, size: Dimension, screen: Rectangle): Point {
    // Example: with screen (0, 0, 1920, 1080), anchor (1900, 1040) and size 240 by 300, the right
    // edge would reach 2140, which is past 1920, so x becomes 1660.
    val x = if (at.x + size.width <= screen.x + screen.width) at.x else at.x - size.width
    // Continuing the example, 1040 - 300 = 740 is not above the top edge, so y is 740. An anchor
    // at y 100 gives -200, which is above the top, so y stays at 100 and the menu opens below.
    val y = if (at.y - size.height >= screen.y) at.y - size.height else at.y
    // max keeps the upper bound at or above screen.x and screen.y, so coerceIn never gets an empty
    // range. A menu 2000 wide on the 1920 screen clamps to x 0. In the example above, x 1660 lies
    // within [0, 1680] and y 740 within [0, 780], so both stay as computed.
    return Point(
        x.coerceIn(screen.x, max(screen.x, screen.x + screen.width - size.width)),
        y.coerceIn(screen.y, max(screen.y, screen.y + screen.height - size.height)),
    )
}
