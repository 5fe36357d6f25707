package com.solrifen.escaperope.shared.app

import java.io.IOException
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Where a desktop install keeps its data, and where it puts files handed to it.
 *
 * Each OS has its own place for application data and for downloads; this follows those
 * conventions. The environment and the XDG user directory file are injected so the layout
 * can be checked for every OS.
 */
public class DesktopFolders(
    private val os: DesktopOs,
    private val home: Path,
    private val environment: (String) -> String?,
    private val userDirs: () -> String?,
) {
    public constructor(os: DesktopOs = DesktopOs.current()) : this(
        os = os,
        home = Path.of(System.getProperty("user.home")),
        environment = { System.getenv(it) },
        userDirs = {
            val config = System.getenv("XDG_CONFIG_HOME")
                ?.takeIf(String::isNotBlank)
                ?.let(Path::of)
                ?: Path.of(System.getProperty("user.home"), ".config")
            try {
                // A missing or unreadable file means no XDG definitions, so the Linux downloads
                // folder falls back to ~/Downloads.
                Files.readString(config.resolve("user-dirs.dirs"))
            } catch (_: IOException) {
                null
            }
        },
    )

    /**
     * The application's own folder.
     */
    public val data: Path
        get() = when (os) {
            // Windows and Linux honour their environment override only when it holds an absolute
            // path.
            DesktopOs.Windows -> (folder("LOCALAPPDATA") ?: home.resolve("AppData").resolve("Local")).resolve("EscapeRope")
            DesktopOs.MacOs -> home.resolve("Library").resolve("Application Support").resolve("EscapeRope")
            DesktopOs.Linux -> (folder("XDG_DATA_HOME") ?: home.resolve(".local").resolve("share")).resolve("escaperope")
        }

    /**
     * Where a received file lands.
     */
    public val downloads: Path
        get() = when (os) {
            DesktopOs.Windows -> (folder("USERPROFILE") ?: home).resolve("Downloads")
            DesktopOs.MacOs -> home.resolve("Downloads")
            DesktopOs.Linux -> xdgDownloads() ?: home.resolve("Downloads")
        }

    /**
     * An environment variable that holds an absolute path, or nothing.
     *
     * A relative value is rejected rather than resolved against the working directory.
     */
    private fun folder(name: String): Path? {
        // An unset or blank variable counts as absent, so the caller uses its fallback under the
        // home directory.
        val value = environment(name)?.takeIf(String::isNotBlank) ?: return null
        return Path.of(value).takeIf { it.isAbsolute }
    }

    /**
     * The downloads folder from the XDG user directory definitions.
     *
     * A value pointing at the home directory itself is not taken as the downloads folder;
     * the caller falls through to `~/Downloads` in that case.
     */
    private fun xdgDownloads(): Path? {
        val text = userDirs() ?: return null
        // The file may define the same key more than once; the last definition is the one taken.
        val line = text.lineSequence()
            .map(String::trim)
            .lastOrNull { it.startsWith("XDG_DOWNLOAD_DIR=") }
            ?: return null
        // For a line XDG_DOWNLOAD_DIR="$HOME/Downloads" this gives $HOME/Downloads, quotes
        // removed.
        val value = line.substringAfter('=').trim().removeSurrounding("\"")
        return when {
            // Downloads pointing at home itself is refused so received files are not dropped
            // straight into ~.
            value == "\$HOME" || value == "\$HOME/" -> null
            // Only the $HOME prefix is expanded; "$HOME/Inbox" becomes home/Inbox.
            value.startsWith("\$HOME/") -> home.resolve(value.removePrefix("\$HOME/"))
            // Any other form, such as a relative path or another variable, is not understood and
            // yields nothing.
            value.startsWith("/") -> Path.of(value)
            else -> null
        }
    }
}

/**
 * The name to show this computer as.
 *
 * Each OS is asked in its own way; when that gives nothing, the host name is used, and
 * failing that a generic name.
 */
public fun desktopDeviceName(os: DesktopOs = DesktopOs.current()): String = when (os) {
    DesktopOs.Windows -> System.getenv("COMPUTERNAME")
    DesktopOs.MacOs -> outputOf("scutil", "--get", "ComputerName")
    DesktopOs.Linux -> outputOf("hostnamectl", "--pretty")
        ?: readFirstLine(Path.of("/etc/hostname"))
}?.trim()?.takeIf(String::isNotEmpty) ?: hostName() ?: "Computer"

private const val TOOL_WAIT_SECONDS = 2L

/**
 * What `InetAddress` says the machine is called, without its domain, or nothing if that is
 * empty or just `localhost`.
 */
private fun hostName(): String? = try {
    // For a host name like box.example.org this gives box.
    InetAddress.getLocalHost().hostName
        .substringBefore('.')
        .takeIf { it.isNotEmpty() && it != "localhost" }
} catch (_: IOException) {
    null
}

private fun readFirstLine(file: Path): String? = try {
    Files.newBufferedReader(file).use { it.readLine() }
} catch (_: IOException) {
    null
}

private fun outputOf(vararg command: String): String? = try {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    // Closing stdin keeps a tool that reads input from waiting on it.
    process.outputStream.close()
    // A tool that hangs is killed after two seconds so finding the name never blocks for long.
    if (!process.waitFor(TOOL_WAIT_SECONDS, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        null
    } else if (process.exitValue() != 0) {
        null
    } else {
        process.inputStream.bufferedReader().use { it.readText() }.trim().takeIf(String::isNotEmpty)
    }
} catch (_: IOException) {
    // A tool that cannot be run falls through to the next answer.
    null
}
