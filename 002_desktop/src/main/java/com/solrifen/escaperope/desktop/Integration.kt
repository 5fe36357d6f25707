package com.solrifen.escaperope.desktop

import com.solrifen.escaperope.desktop.windows.makeShortcut
import com.solrifen.escaperope.shared.app.DesktopOs

import java.nio.file.Files
import java.nio.file.Path

/**
 * Register EscapeRope with this computer: start in the background at login,
 * and an entry in the shell for sending files to it.
 *
 * [launcher] is the packaged launcher; without one there is nothing to
 * register and [of] gives `null`, as it does on macOS.
 */
class Integration(val login: LoginEntry, val shell: ShellEntry) {
    companion object {
        fun of(
            os: DesktopOs,
            name: String,
            launcher: Path?,
            home: Path,
            environment: (String) -> String?,
            commands: Commands = SystemCommands,
            shortcuts: Shortcuts = Shortcuts(::makeShortcut),
        ): Integration? {
            // The launcher is checked before the OS, so every platform gives null without one.
            if (launcher == null) return null
            fun folder(variable: String, fallback: Path): Path {
                val value = environment(variable)
                // A variable that is unset or blank falls back to the usual folder under [home].
                return if (value.isNullOrBlank()) fallback else Path.of(value)
            }
            return when (os) {
                DesktopOs.MacOs -> null
                DesktopOs.Windows -> {
                    val roaming = folder("APPDATA", home.resolve("AppData").resolve("Roaming"))
                    Integration(
                        login = WindowsRunValue(
                            name,
                            launcher,
                            folder("TEMP", Path.of(System.getProperty("java.io.tmpdir"))),
                            commands,
                        ),
                        shell = WindowsSendTo(
                            roaming.resolve("Microsoft").resolve("Windows")
                                .resolve("SendTo").resolve("$name.lnk"),
                            launcher,
                            shortcuts,
                        ),
                    )
                }
                DesktopOs.Linux -> {
                    // For "Escape Rope" the file name is "escape-rope.desktop", and the same name
                    // is used in both folders.
                    val program = "${name.lowercase().replace(' ', '-')}.desktop"
                    // The icon sits in `lib` beside the launcher's directory,
                    // named after the launcher.
                    val icon = launcher.parent?.resolveSibling("lib")
                        ?.resolve("${launcher.fileName}.png")
                        ?.takeIf(Files::exists)
                    Integration(
                        login = AutostartFile(
                            folder("XDG_CONFIG_HOME", home.resolve(".config"))
                                .resolve("autostart").resolve(program),
                            desktopEntry(name, launcher, icon, forOpening = false),
                        ),
                        shell = OpenWithEntry(
                            folder("XDG_DATA_HOME", home.resolve(".local").resolve("share"))
                                .resolve("applications").resolve(program),
                            desktopEntry(name, launcher, icon, forOpening = true),
                            commands,
                        ),
                    )
                }
            }
        }
    }
}

/** The argument that starts EscapeRope in the background. */
const val BACKGROUND = "--background"

private const val RUN_KEY = """HKEY_CURRENT_USER\Software\Microsoft\Windows\CurrentVersion\Run"""

/** A `.reg` that writes [value] under [name], or deletes the value when null. */
fun registryFile(key: String, name: String, value: String?): String = buildString {
    // Carriage-return line feeds are written here because `.reg` files use them.
    append("Windows Registry Editor Version 5.00\r\n\r\n")
    append("[$key]\r\n")
    // In a `.reg` file "-" as the value deletes the named value.
    append("${name.quoted()}=${if (value == null) "-" else value.quoted()}\r\n")
}

/**
 * A `.desktop` entry for opening files when [forOpening], else the autostart
 * variant that starts in the background.
 */
fun desktopEntry(name: String, launcher: Path, icon: Path?, forOpening: Boolean): String = buildString {
    appendLine("[Desktop Entry]")
    appendLine("Type=Application")
    appendLine("Name=$name")
    appendLine("Comment=Send files and text to your other devices")
    // %F hands the opened files to the launcher, while the autostart entry passes BACKGROUND and
    // no files.
    appendLine("Exec=${execArgument(launcher.toString())} ${if (forOpening) "%F" else BACKGROUND}")
    // Backslashes are doubled because Desktop Entry string values treat a backslash as an escape.
    if (icon != null) appendLine("Icon=${icon.toString().replace("\\", "\\\\")}")
    appendLine("Terminal=false")
    appendLine("Categories=Network;FileTransfer;")
    if (forOpening) {
        appendLine("MimeType=application/octet-stream;")
    } else {
        appendLine("NoDisplay=true")
        appendLine("X-GNOME-Autostart-enabled=true")
    }
}

/** Quote one Desktop Entry `Exec` argument when anything in it is special to POSIX shells. */
fun execArgument(argument: String): String {
    // `%` starts a field code in `Exec`; `%%` is the literal.
    val literal = argument.replace("%", "%%")
    val reserved = " \t\n\"'\\><~|&;\$*?#()`"
    // An argument with no reserved character is left unquoted.
    if (literal.none { it in reserved }) return literal
    // Inside double quotes only quote, backtick, dollar and backslash keep their meaning, so only
    // these are escaped.
    val escaped = literal.replace(Regex("([\"`\$\\\\])"), "\\\\$1")
    // The doubling is applied again because the whole Exec value is itself a string that unescapes
    // backslashes, so one literal backslash becomes four.
    return "\"${escaped.replace("\\", "\\\\")}\""
}

/**
 * Escapes backslash before quote so that the backslashes added for quotes are not doubled.
 */
private fun String.quoted(): String = "\"${replace("\\", "\\\\").replace("\"", "\\\"")}\""
