package com.solrifen.escaperope.desktop

import java.io.IOException

/**
 * The entry that makes this desktop show up in the system's share/open-with list.
 */
interface ShellEntry {
    /** Registers the entry. */
    @Throws(IOException::class)
    fun install()
}
