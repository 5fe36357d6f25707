/*
 * Checks how DesktopContent.from reads clipboard contents. The fake Transferable offers both a
 * file list and the names joined as text, as a file manager would. The test shows that files win
 * over text, that the shown value follows the number of paths, and that empty or missing contents
 * give null.
 */
package com.solrifen.escaperope.desktop

import com.solrifen.escaperope.ui.sheets.ToSend
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

class DesktopContentTest {
    /** Files and their names as text, as a file manager puts them on the clipboard. */
    private fun files(vararg names: String) = object : Transferable {
        // Both flavors are offered so the test can show that the file list is chosen over the
        // text.
        override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor)
        override fun isDataFlavorSupported(flavor: DataFlavor) = flavor in transferDataFlavors
        override fun getTransferData(flavor: DataFlavor): Any =
            if (flavor == DataFlavor.javaFileListFlavor) names.map(::File) else names.joinToString("\n")
    }

    @Test
    fun `files come before text, and nothing to carry gives null`() {
        val picked = assertIs<DesktopContent.Files>(DesktopContent.from(files("/tmp/a", "/tmp/b")))
        assertEquals(listOf(Path.of("/tmp/a"), Path.of("/tmp/b")), picked.paths)
        assertEquals(ToSend.Files(2), picked.shown)
        assertEquals(ToSend.Text("hi"), DesktopContent.from(StringSelection("hi"))?.shown)
        // The file-list flavor is supported but the list is empty, so from returns null and does
        // not fall back to the text.
        assertNull(DesktopContent.from(files()))
        assertNull(DesktopContent.from(StringSelection("")))
        assertNull(DesktopContent.from(null))
    }
}
