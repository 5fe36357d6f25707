package com.solrifen.escaperope.desktop

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** A shortcut in the user's `SendTo` folder, so the app appears in the context menu. */
class WindowsSendTo(
    /** Where the shortcut goes. */
    private val shortcut: Path,
    /** The launcher it starts. */
    private val launcher: Path,
    /** Makes the shortcut. */
    private val shortcuts: Shortcuts,
) : ShellEntry {
    @Throws(IOException::class)
    override fun install() {
        Files.createDirectories(shortcut.parent)
        // The launcher's folder is the working directory; a launcher with no parent falls back to
        // the launcher path itself.
        shortcuts.make(shortcut, launcher, launcher.parent ?: launcher)
    }
}
