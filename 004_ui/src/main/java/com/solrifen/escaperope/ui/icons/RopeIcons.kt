// Placeholder art: the project ships no icons, so each one here is a plain solid shape of its own.
package com.solrifen.escaperope.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** A 24×24 icon of one solid shape, drawn by [shape]. */
private fun icon(name: String, shape: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .path(fill = SolidColor(Color.Black), pathBuilder = shape)
        .build()

/** A closed polygon through [points], given as x, y pairs. */
private fun polygon(name: String, vararg points: Float): ImageVector = icon(name) {
    // points must hold an even count of at least two values, or the indexing here throws.
    moveTo(points[0], points[1])
    // Each further pair adds a straight edge, and close() joins the last point back to the first;
    // for Alert the path runs (12, 2) to (23, 21) to (1, 21) and back.
    for (i in 2 until points.size step 2) lineTo(points[i], points[i + 1])
    close()
}

/** A circle of radius [r] around ([cx], [cy]). */
private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
    // Two half arcs, left to right and back, because an arc whose end equals its start draws
    // nothing; circle(12, 14, 8) runs from (4, 14) to (20, 14) and back.
    moveTo(cx - r, cy)
    arcTo(r, r, 0f, true, false, cx + r, cy)
    arcTo(r, r, 0f, true, false, cx - r, cy)
    close()
}

/**
 * by lazy builds each vector once on first read and shares it afterwards; every pair is x, y on
 * the 24-unit grid.
 */
val ropeAlert: ImageVector by lazy { polygon("Alert", 12f, 2f, 23f, 21f, 1f, 21f) }
val ropeAndroid: ImageVector by lazy { icon("Android") { circle(12f, 14f, 8f) } }
val ropeCheck: ImageVector by lazy { polygon("Check", 2f, 13f, 5f, 10f, 9f, 14f, 19f, 4f, 22f, 7f, 9f, 20f) }
/**
 * The path passes (12, 2) twice, tracing the upper triangle, then runs down to (12, 22) and traces
 * the lower one, so one path draws both chevrons.
 */
val ropeChevronUpDown: ImageVector by lazy { polygon("ChevronUpDown", 12f, 2f, 19f, 10f, 5f, 10f, 12f, 2f, 12f, 22f, 5f, 14f, 19f, 14f, 12f, 22f) }
val ropeClipboard: ImageVector by lazy { polygon("Clipboard", 5f, 4f, 9f, 4f, 9f, 2f, 15f, 2f, 15f, 4f, 19f, 4f, 19f, 22f, 5f, 22f) }
/**
 * Twelve points trace the outline of an X.
 */
val ropeClose: ImageVector by lazy { polygon("Close", 5f, 3f, 12f, 10f, 19f, 3f, 21f, 5f, 14f, 12f, 21f, 19f, 19f, 21f, 12f, 14f, 5f, 21f, 3f, 19f, 10f, 12f, 3f, 5f) }
val ropeDocument: ImageVector by lazy { polygon("Document", 5f, 2f, 14f, 2f, 19f, 7f, 19f, 22f, 5f, 22f) }
val ropeLaptop: ImageVector by lazy { polygon("Laptop", 4f, 5f, 20f, 5f, 20f, 16f, 23f, 19f, 1f, 19f, 4f, 16f) }
val ropeLogo: ImageVector by lazy { polygon("Logo", 12f, 1f, 15f, 9f, 23f, 12f, 15f, 15f, 12f, 23f, 9f, 15f, 1f, 12f, 9f, 9f) }
/**
 * The last two points turn back inside the square, leaving the top-left block out of the fill.
 */
val ropePanelClose: ImageVector by lazy { polygon("PanelClose", 3f, 3f, 21f, 3f, 21f, 21f, 3f, 21f, 3f, 16f, 16f, 16f, 16f, 3f) }
val ropePhone: ImageVector by lazy { polygon("Phone", 7f, 1f, 17f, 1f, 17f, 23f, 7f, 23f) }
val ropePhotos: ImageVector by lazy { polygon("Photos", 1f, 20f, 8f, 8f, 13f, 15f, 16f, 11f, 23f, 20f) }
val ropeReceived: ImageVector by lazy { polygon("Received", 9f, 2f, 15f, 2f, 15f, 11f, 20f, 11f, 12f, 21f, 4f, 11f, 9f, 11f) }
val ropeSettings: ImageVector by lazy { polygon("Settings", 12f, 1f, 14f, 7f, 21f, 5f, 17f, 12f, 21f, 19f, 14f, 17f, 12f, 23f, 10f, 17f, 3f, 19f, 7f, 12f, 3f, 5f, 10f, 7f) }
val ropeText: ImageVector by lazy { polygon("Text", 3f, 3f, 21f, 3f, 21f, 8f, 15f, 8f, 15f, 21f, 9f, 21f, 9f, 8f, 3f, 8f) }
