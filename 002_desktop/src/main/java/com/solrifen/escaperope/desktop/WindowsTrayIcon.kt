package com.solrifen.escaperope.desktop

import java.awt.Image
import java.awt.Point
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A single [TrayIcon] in the Windows notification area.
 *  - **left click** (single) calls [onOpen];
 *  - the platform's popup trigger (usually right click) publishes the pointer location in [menuAt].
 *
 * The icon starts with a 1×1 transparent placeholder image; [show] sets the real image and tooltip
 * and adds the icon to the [SystemTray] if it isn't there yet.
 */
class WindowsTrayIcon {
    /**
     * The placeholder exists because TrayIcon needs an image at construction; auto-size scales
     * whatever image show sets to the tray slot.
     */
    private val icon = TrayIcon(BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)).apply {
        isImageAutoSize = true
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                // Single left click opens; the popup trigger is handled in mouseReleased.
                if (event.button == MouseEvent.BUTTON1 && event.clickCount == 1) onOpen()
            }

            // Popup trigger is checked on release, which is where Windows reports it; a new Point
            // each time makes the flow emit even for a repeated spot.
            override fun mouseReleased(event: MouseEvent) {
                if (event.isPopupTrigger) menuAt.value = pointerLocation()
            }
        })
    }

    /** Called on a single left click. */
    var onOpen: () -> Unit = {}

    /** Non-null while the context menu should be shown, positioned at this pointer location. */
    val menuAt = MutableStateFlow<Point?>(null)

    /**
     * Safe to call repeatedly: later calls only swap image and tooltip, since the icon is added
     * once.
     */
    fun show(image: Image, tooltip: String) {
        icon.image = image
        icon.toolTip = tooltip
        val tray = SystemTray.getSystemTray()
        // Adding an icon already in the tray would throw IllegalArgumentException, hence the
        // check.
        if (tray.trayIcons.contains(icon).not()) tray.add(icon)
    }

    /** Shows a message next to the tray icon. */
    fun notify(title: String, text: String) {
        icon.displayMessage(title, text, TrayIcon.MessageType.NONE)
    }

    fun remove() = SystemTray.getSystemTray().remove(icon)
}
