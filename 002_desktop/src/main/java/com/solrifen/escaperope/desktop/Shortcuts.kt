package com.solrifen.escaperope.desktop

import java.nio.file.Path

/**
 * Creates shortcuts.
 */
fun interface Shortcuts {
    /**
     * Makes the shortcut at [shortcut] open [target] with [workingDirectory] as its working directory.
     */
    fun make(shortcut: Path, target: Path, workingDirectory: Path)
}
