@file:JvmName("DesktopFoldersKt")

package com.solrifen.escaperope.shared.app

import java.io.IOException
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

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
