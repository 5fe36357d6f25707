/*
 * Shows the Windows common file open dialog through COM and returns the chosen paths. Both public
 * functions hand showDialog to besideTheEventThread, which runs it on a daemon thread while a
 * secondary loop keeps AWT events flowing, then returns its list or rethrows its failure.
 * showDialog works inside withCom and a confined arena: it adds flags to the dialog's current
 * options, sets the title and any filters, shows the dialog over the owner handle, then turns each
 * selected shell item into a Path and frees every returned string. A cancelled dialog yields an
 * empty list, which the folder picker turns into null.
 */
package com.solrifen.escaperope.desktop.windows

import com.solrifen.escaperope.desktop.windows.Win32.coTaskMemFree
import com.solrifen.escaperope.desktop.windows.Win32.createInstance
import com.solrifen.escaperope.desktop.windows.Win32.wide
import com.solrifen.escaperope.desktop.windows.Win32.wideString
import com.solrifen.escaperope.desktop.windows.Win32.withCom
import java.awt.EventQueue
import java.awt.Toolkit
import java.lang.foreign.Arena
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_INT
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * Identifier strings handed to createInstance to get the dialog object.
 */
private const val CLSID_FILE_OPEN_DIALOG = "DC1C5A9C-E88A-4DDE-A5A1-60F82A20AEF7"
private const val IID_FILE_OPEN_DIALOG = "D57C7288-D4AD-4768-BE02-9D969532D960"

private const val FOS_PICKFOLDERS = 0x20
private const val FOS_FORCEFILESYSTEM = 0x40
private const val FOS_ALLOWMULTISELECT = 0x200
private const val FOS_FILEMUSTEXIST = 0x1000

/**
 * Hex literals above Int.MAX_VALUE are Long in Kotlin, and toInt keeps the same 32 bits as a
 * negative Int.
 */
private const val SIGDN_FILESYSPATH = 0x80058000.toInt()

/**
 * Compared with the result of Show, so that cancelling returns an empty list instead of reaching
 * check.
 */
private const val ERROR_CANCELLED = 0x800704C7.toInt()

/** Pick any number of existing files with the native file open dialog. */
fun chooseFilesWithExplorer(owner: Long, title: String, types: List<FileType>): List<Path> =
    besideTheEventThread { showDialog(owner, title, types, folder = false) }

/** Pick a folder with the native folder picker, or null if the picker is cancelled. */
fun chooseFolderWithExplorer(owner: Long, title: String): Path? =
    besideTheEventThread { showDialog(owner, title, emptyList(), folder = true) }.firstOrNull()

// Runs the dialog on its own thread while a secondary loop keeps the event queue pumping,
// then returns its result or rethrows its failure.
private fun besideTheEventThread(dialog: () -> List<Path>): List<Path> {
    // The worker sets this before it posts exit, so by the time loop.enter returns the result is
    // present.
    val outcome = AtomicReference<Result<List<Path>>>()
    val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
    thread(isDaemon = true, name = "file-dialog") {
        outcome.set(runCatching(dialog))
        EventQueue.invokeLater { loop.exit() }
    }
    // Blocks this caller but keeps dispatching events until the worker's posted exit runs.
    loop.enter()

    return outcome.get().getOrThrow()
}

private fun showDialog(owner: Long, title: String, types: List<FileType>, folder: Boolean): List<Path> =
    withCom {
        Arena.ofConfined().use { arena ->
            createInstance(arena, CLSID_FILE_OPEN_DIALOG, IID_FILE_OPEN_DIALOG).use { dialog ->
                val options = arena.allocate(JAVA_INT)
                // The current flags are read first so that SetOptions adds the wanted ones to them
                // rather than replacing them.
                dialog.call("IFileDialog::GetOptions", 10, options)

                val wanted = if (folder) FOS_PICKFOLDERS or FOS_FORCEFILESYSTEM
                else FOS_FORCEFILESYSTEM or FOS_ALLOWMULTISELECT or FOS_FILEMUSTEXIST
                dialog.call("IFileDialog::SetOptions", 9, options.get(JAVA_INT, 0) or wanted)

                dialog.call("IFileDialog::SetTitle", 17, wide(arena, title))

                if (types.isNotEmpty()) {
                    // A flat array of name and pattern pointers, for example two types fill
                    // entries 0 and 1, then 2 and 3.
                    val specs = arena.allocate(MemoryLayout.sequenceLayout(types.size * 2L, ADDRESS))
                    types.forEachIndexed { index, type ->
                        specs.setAtIndex(ADDRESS, index * 2L, wide(arena, type.name))
                        specs.setAtIndex(ADDRESS, index * 2L + 1, wide(arena, type.pattern))
                    }
                    dialog.call("IFileDialog::SetFileTypes", 4, types.size, specs)
                }

                // Show is called directly, not through dialog.call, so that its result can be
                // checked for cancellation first.
                val shown = Win32.call(dialog.pointer, 3, MemorySegment.ofAddress(owner))
                if (shown == ERROR_CANCELLED) return@withCom emptyList()
                Win32.check("IModalWindow::Show", shown)

                val results = arena.allocate(ADDRESS)
                dialog.call("IFileOpenDialog::GetResults", 27, results)
                ComObject(results.get(ADDRESS, 0)).use { items ->
                    val count = arena.allocate(JAVA_INT)
                    items.call("IShellItemArray::GetCount", 7, count)
                    (0 until count.get(JAVA_INT, 0)).map { index ->
                        val item = arena.allocate(ADDRESS)
                        items.call("IShellItemArray::GetItemAt", 8, index, item)

                        ComObject(item.get(ADDRESS, 0)).use { shellItem ->
                            val name = arena.allocate(ADDRESS)
                            shellItem.call("IShellItem::GetDisplayName", 5, SIGDN_FILESYSPATH, name)
                            val path = name.get(ADDRESS, 0)
                            try {
                                Path.of(wideString(path))
                            } finally {
                                // The display name string is freed even when Path.of throws.
                                coTaskMemFree(path)
                            }
                        }
                    }
                }
            }
        }
    }
