package com.solrifen.escaperope.desktop

import com.solrifen.escaperope.shared.app.DesktopOs

import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.HeadlessException
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit

/** Keeps the panel this far from the screen's edges, so it never sits flush against one. */
private const val MARGIN = 12

/**
 * Where to put a panel of [size] near [anchor]: centred horizontally on it, below it when the
 * anchor is in the top half of [screen] and above it otherwise.
 *
 * Without an [anchor] the panel goes to the right edge of [screen], at the bottom on Windows and
 * at the top elsewhere.
 *
 * The result is clamped to keep [MARGIN] away from the edges of [screen].
 */
fun placeNear(anchor: Point?, size: Dimension, screen: Rectangle, os: DesktopOs): Point {
    val wanted = if (anchor != null) {
        // Anchor above the screen's vertical middle counts as a top tray; e.g. screen y=0, height
        // 1080: anchor y=20 opens below at y=32, anchor y=1060 opens above at 1060 - height - 12.
        val topTray = anchor.y < screen.y + screen.height / 2
        // Centred on the anchor, on the side of it facing the middle of the screen.
        Point(
            anchor.x - size.width / 2,
            if (topTray) anchor.y + MARGIN else anchor.y - size.height - MARGIN,
        )
    } else {
        // The x is the far right edge, so the clamp below pulls it back to width - size - MARGIN;
        // y works the same way at the bottom.
        val bottom = os == DesktopOs.Windows
        Point(
            screen.x + screen.width,
            if (bottom) screen.y + screen.height else screen.y,
        )
    }
    // Keep the margin from every edge; a panel larger than the screen sticks to the top-left margin.
    return Point(
        wanted.x.coerceIn(screen.x + MARGIN, maxOf(screen.x + MARGIN, screen.x + screen.width - size.width - MARGIN)),
        wanted.y.coerceIn(screen.y + MARGIN, maxOf(screen.y + MARGIN, screen.y + screen.height - size.height - MARGIN)),
    )
}

/** The global pointer position; null when AWT has no pointer to report (headless / no display). */
@Suppress("SwallowedException")
fun pointerLocation(): Point? = try {
    // getPointerInfo can itself return null, for instance with no mouse attached, which also
    // yields null here.
    MouseInfo.getPointerInfo()?.location
} catch (_: HeadlessException) {
    null
} catch (_: SecurityException) {
    null
}

/**
 * The usable rectangle — screen bounds minus insets such as taskbars — of the screen containing
 * [point], falling back to the default screen when [point] is null or no screen contains it.
 */
fun usableScreen(point: Point?): Rectangle {
    val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
    // A null point matches no device, so it always falls through to the default screen.
    val screen = env.screenDevices.firstOrNull { point != null && it.defaultConfiguration.bounds.contains(point) }
        ?: env.defaultScreenDevice
    val config = screen.defaultConfiguration
    val bounds = config.bounds
    // Insets come from the toolkit per configuration, so a taskbar on another monitor does not
    // shrink this one.
    val insets = Toolkit.getDefaultToolkit().getScreenInsets(config)
    return Rectangle(
        bounds.x + insets.left,
        bounds.y + insets.top,
        bounds.width - insets.left - insets.right,
        bounds.height - insets.top - insets.bottom,
    )
}
