/*
 * Checks how data and download folders are picked for each OS. The inputs are a fixed home, a fake
 * environment and the text of an XDG user-dirs file.
 */
package com.solrifen.escaperope.shared.app

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

class DesktopFoldersTest {
    private val home = Path.of("/home/u")
    private val environment = mapOf("XDG_DATA_HOME" to "/data", "LOCALAPPDATA" to "relative", "USERPROFILE" to "/profile")

    /**
     * The trailing lambda supplies the user-dirs text, with null meaning there is none.
     */
    private fun folders(os: DesktopOs, userDirs: String? = null) = DesktopFolders(os, home, environment::get) { userDirs }

    @Test
    fun `data and downloads follow each OS, its absolute overrides and the XDG download dir`() {
        // With two XDG_DOWNLOAD_DIR lines, the later one wins, and $HOME expands to home.
        val linux = folders(DesktopOs.Linux, "XDG_DOWNLOAD_DIR=\"/elsewhere\"\nXDG_DOWNLOAD_DIR=\"\$HOME/Inbox\"\n")
        assertEquals(Path.of("/data/escaperope") to home.resolve("Inbox"), linux.data to linux.downloads)
        // Downloads set to home itself falls back to ~/Downloads.
        assertEquals(home.resolve("Downloads"), folders(DesktopOs.Linux, "XDG_DOWNLOAD_DIR=\"\$HOME\"").downloads)
        // A relative LOCALAPPDATA is not taken.
        val windows = folders(DesktopOs.Windows)
        // USERPROFILE is absolute, so Windows downloads follow it, while data falls back under
        // home.
        assertEquals(home.resolve("AppData/Local/EscapeRope") to Path.of("/profile/Downloads"), windows.data to windows.downloads)
        val mac = folders(DesktopOs.MacOs)
        assertEquals(home.resolve("Library/Application Support/EscapeRope") to home.resolve("Downloads"), mac.data to mac.downloads)
    }
}
