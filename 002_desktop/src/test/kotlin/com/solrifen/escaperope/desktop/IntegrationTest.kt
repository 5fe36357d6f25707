/*
 * Checks the Linux desktop integration against a temporary home. A login item built on it writes
 * and removes an autostart entry, and installing the shell entry writes an open-with entry and
 * runs one database update command. No integration is built without a launcher, or on macOS. The
 * XDG variables point into the temporary folder, and commands are collected in a list instead of
 * being run.
 */
package com.solrifen.escaperope.desktop

import com.solrifen.escaperope.shared.app.DesktopOs
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class IntegrationTest {
    @TempDir
    lateinit var home: Path

    @Test
    fun `on Linux the autostart and open-with entries go where XDG says`() {
        // Each command the integration asks to run is appended here, and the lambda reports 0 for
        // every one.
        val ran = mutableListOf<List<String>>()
        val environment = mapOf("XDG_CONFIG_HOME" to "$home/config", "XDG_DATA_HOME" to "$home/data")
        val launcher = home.resolve("app/bin/escaperope")
        val integration = assertNotNull(
            Integration.of(DesktopOs.Linux, "Escape Rope", launcher, home, environment::get, commands = { ran += it; 0 }),
        )

        // Refreshed before the first read, so on starts from what is on disk, which is nothing
        // yet.
        val login = LoginItem(integration.login).also { it.refresh() }
        assertFalse(login.on.value)
        login.set(true)
        assertTrue(login.on.value)
        val autostart = home.resolve("config/autostart/escape-rope.desktop")
        assertContains(Files.readString(autostart), "Exec=$launcher --background")
        login.set(false)
        // Turning it off must both delete the file and clear the state; either one left over fails
        // the check.
        assertFalse(Files.exists(autostart) || login.on.value)

        integration.shell.install()
        assertContains(Files.readString(home.resolve("data/applications/escape-rope.desktop")), "Exec=$launcher %F")
        // Exactly one command ran across the whole test, and only from install; the login item ran
        // none.
        assertEquals(listOf(listOf("update-desktop-database", "$home/data/applications")), ran)

        // Without a launcher, or on macOS, there is nothing to register.
        assertNull(Integration.of(DesktopOs.Linux, "Escape Rope", null, home, environment::get))
        assertNull(Integration.of(DesktopOs.MacOs, "Escape Rope", launcher, home, environment::get))
    }
}
