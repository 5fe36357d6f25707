/*
 * Checks that the UI and desktop resource bundles are complete and load. Every string and every
 * plural must format to non-blank text, both bundled fonts must parse with Skia, and the tray icon
 * must decode to an image. The counts and key sets are pinned, so adding or removing a resource
 * fails here until they are updated.
 */
package com.solrifen.escaperope.ui

import com.solrifen.escaperope.desktop.resources.Res as DesktopRes
import com.solrifen.escaperope.desktop.resources.allDrawableResources
import com.solrifen.escaperope.desktop.resources.allStringResources
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.allFontResources
import com.solrifen.escaperope.ui.resources.allPluralStringResources
import com.solrifen.escaperope.ui.resources.allStringResources
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getFontResourceBytes
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.getSystemResourceEnvironment
import org.jetbrains.skia.Data
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.Image
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

@OptIn(ExperimentalResourceApi::class)
class ResourcesTest {
    /** Enough format arguments for any string; a text asking for more fails to format. */
    private val args = arrayOf<Any>("Laptop", "Downloads")

    @Test
    fun everyStringAndPluralLoads() = runBlocking {
        val strings = Res.allStringResources.values + DesktopRes.allStringResources.values
        // The two value collections are concatenated rather than merged, so the expected size is
        // 176 UI strings plus 16 desktop strings.
        assertEquals(176 + 16, strings.size)
        // Formatting with the two spare arguments fails for a string that asks for more. The key
        // names the failing string.
        for (string in strings) assertTrue(getString(string, *args).isNotBlank(), string.key)
        assertEquals(4, Res.allPluralStringResources.size)
        // The counts 1 and 5 reach both the singular and the plural form. Each count is passed as
        // the quantity and as both format arguments.
        for (plural in Res.allPluralStringResources.values) for (count in listOf(1, 5)) {
            assertTrue(getPluralString(plural, count, count, count).isNotBlank(), plural.key)
        }
    }

    @Test
    fun fontsAndTrayIconLoad() = runBlocking {
        assertEquals(setOf("figtree", "jetbrains_mono"), Res.allFontResources.keys)
        for (font in Res.allFontResources.values) {
            val bytes = getFontResourceBytes(getSystemResourceEnvironment(), font)
            // makeFromData gives null for bytes Skia cannot read as a font, so a broken font fails
            // with its own name.
            assertNotNull(FontMgr.default.makeFromData(Data.makeFromBytes(bytes)), font.toString())
        }
        val icon = DesktopRes.readBytes("drawable/tray_icon.png")
        assertTrue(Image.makeFromEncoded(icon).width > 0)
        // The tray icon must be the only drawable in the desktop bundle.
        assertEquals(setOf("tray_icon"), DesktopRes.allDrawableResources.keys)
    }
}
