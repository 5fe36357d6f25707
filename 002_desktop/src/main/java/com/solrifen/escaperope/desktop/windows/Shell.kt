package com.solrifen.escaperope.desktop.windows

import com.solrifen.escaperope.desktop.windows.Win32.coTaskMemFree
import com.solrifen.escaperope.desktop.windows.Win32.createInstance
import com.solrifen.escaperope.desktop.windows.Win32.guid
import com.solrifen.escaperope.desktop.windows.Win32.localFree
import com.solrifen.escaperope.desktop.windows.Win32.wide
import com.solrifen.escaperope.desktop.windows.Win32.wideString
import com.solrifen.escaperope.desktop.windows.Win32.withCom
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_INT
import java.nio.charset.Charset
import java.nio.file.Path

private const val FOLDERID_DOWNLOADS = "374DE290-123F-4565-9164-39C4925E467B"

private const val CLSID_SHELL_LINK = "00021401-0000-0000-C000-000000000046"
private const val IID_SHELL_LINK = "000214F9-0000-0000-C000-000000000046"
private const val IID_PERSIST_FILE = "0000010b-0000-0000-C000-000000000046"

/** The Downloads known folder of the current user. */
fun windowsDownloads(): Path = Arena.ofConfined().use { arena ->
    val get = Win32.function(
        Win32.shell32, "SHGetKnownFolderPath",
        FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS, ADDRESS)
    )

    val returned = arena.allocate(ADDRESS)
    // The output pointer is read before the result is checked, since it has to be freed either
    // way.
    val hr = get.invoke(guid(arena, FOLDERID_DOWNLOADS), 0, MemorySegment.NULL, returned) as Int
    val address = returned.get(ADDRESS, 0)
    try {
        Win32.check("SHGetKnownFolderPath", hr)
        Path.of(wideString(address))
    } finally {
        // Freeing a null pointer is allowed by the COM task allocator, so a failed lookup needs no
        // separate case.
        coTaskMemFree(address)
    }
}

/**
 * The arguments of this process as read from its Unicode command line. The ones the JVM passes in
 * went through the code page, so anything outside of it may arrive broken.
 */
fun windowsArguments(javaArguments: List<String>): List<String> {
    // This string belongs to the process and is not freed here.
    val all = parseCommandLine(
        wideString(Win32.function(Win32.kernel32, "GetCommandLineW", FunctionDescriptor.of(ADDRESS)).invoke() as MemorySegment)
    )
    return recoveredArguments(all, javaArguments)
}

/**
 * The last arguments of [commandLine] if they read as [javaArguments] once passed through
 * [codePage], otherwise [javaArguments].
 */
fun recoveredArguments(
    commandLine: List<String>,
    javaArguments: List<String>,
    codePage: Charset = jnuCharset(),
): List<String> {
    // The command line also holds the program and JVM options, so it must be strictly longer to be
    // of use; with no Java arguments this returns the empty list.
    if (commandLine.size <= javaArguments.size) return javaArguments

    // Java arguments are the tail of the command line, so only the last ones are compared.
    val fromTheCommandLine = commandLine.takeLast(javaArguments.size)
    // Each Unicode argument is pushed through the code page and back; if all match what the JVM
    // gave, the Unicode ones are the same arguments without the loss.
    val trusted = fromTheCommandLine.zip(javaArguments).all { (full, lost) ->
        String(full.toByteArray(codePage), codePage) == lost
    }
    return if (trusted) fromTheCommandLine else javaArguments
}

/** The charset named by `sun.jnu.encoding`, or the default charset if that names none. */
private fun jnuCharset(): Charset =
    try {
        // A missing property gives null, which Charset.forName rejects with an
        // IllegalArgumentException, so this also falls back to the default charset.
        Charset.forName(System.getProperty("sun.jnu.encoding"))
    } catch (e: IllegalArgumentException) {
        Charset.defaultCharset()
    }

/** What `CommandLineToArgvW` makes of a command line. */
fun parseCommandLine(commandLine: String): List<String> = Arena.ofConfined().use { arena ->
    val split = Win32.functionWithLastError(
        Win32.shell32, "CommandLineToArgvW",
        FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS)
    )

    val count = arena.allocate(JAVA_INT)
    val state = Win32.callState(arena)
    val argv = split.invoke(state, wide(arena, commandLine), count) as MemorySegment
    // The error code is read from the captured state, since later native calls could overwrite it.
    if (argv == MemorySegment.NULL) throw WindowsException("CommandLineToArgvW", Win32.lastError(state))

    try {
        val arguments = count.get(JAVA_INT, 0)
        // The returned pointer has no size of its own; it is widened to hold exactly count
        // pointers.
        val pointers = argv.reinterpret(ADDRESS.byteSize() * arguments)
        List(arguments) { index -> wideString(pointers.getAtIndex(ADDRESS, index.toLong())) }
    } finally {
        // The whole argument block is one LocalAlloc allocation, freed only after every string has
        // been copied.
        localFree(argv)
    }
}

/** Create a shortcut named [shortcut] that launches [target] with [workingDirectory] as its working one. */
fun makeShortcut(shortcut: Path, target: Path, workingDirectory: Path): Unit = withCom {
    Arena.ofConfined().use { arena ->
        createInstance(arena, CLSID_SHELL_LINK, IID_SHELL_LINK).use { link ->
            link.call("IShellLinkW::SetPath", 20, wide(arena, target.toString()))
            link.call("IShellLinkW::SetWorkingDirectory", 9, wide(arena, workingDirectory.toString()))

            val persist = arena.allocate(ADDRESS)
            // Saving goes through a second interface of the same object, which gets its own
            // reference and release.
            link.call("QueryInterface", 0, guid(arena, IID_PERSIST_FILE), persist)
            ComObject(persist.get(ADDRESS, 0)).use { file ->
                file.call("IPersistFile::Save", 6, wide(arena, shortcut.toString()), 1)
            }
        }
    }
}
