package com.solrifen.escaperope.desktop

import com.solrifen.escaperope.ui.sheets.ToSend
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.io.IOException
import java.nio.file.Path

/** What the desktop sends: files on this computer, or text. */
sealed interface DesktopContent {
    /** How the send sheet shows it. */
    val shown: ToSend

    class Files(val paths: List<Path>) : DesktopContent {
        override val shown: ToSend get() = ToSend.Files(paths.size)
    }

    class Text(val text: String) : DesktopContent {
        override val shown: ToSend get() = ToSend.Text(text)
    }

    companion object {
        /** The files or text in [contents] (files first), or null when it holds neither. */
        fun from(contents: Transferable?): DesktopContent? = try {
            when {
                contents == null -> null
                // Files are tried first, so a copy that carries both a file list and the names as
                // text becomes Files. Non-File entries are dropped. An empty list gives null and
                // does not fall through to text.
                contents.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ->
                    (contents.getTransferData(DataFlavor.javaFileListFlavor) as List<*>)
                        .filterIsInstance<File>().map(File::toPath).takeIf { it.isNotEmpty() }?.let(::Files)
                contents.isDataFlavorSupported(DataFlavor.stringFlavor) ->
                    (contents.getTransferData(DataFlavor.stringFlavor) as String).takeIf { it.isNotEmpty() }?.let(::Text)
                else -> null
            }
        } catch (_: UnsupportedFlavorException) {
            // A flavor reported as supported but then refused counts as holding nothing.
            null
        } catch (_: IOException) {
            // The contents went away while they were read.
            null
        }
    }
}
