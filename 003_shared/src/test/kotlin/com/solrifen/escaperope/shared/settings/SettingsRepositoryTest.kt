/*
 * Checks that settings written through one SettingsRepository are read back unchanged by a fresh
 * repository over the same document folder.
 */
package com.solrifen.escaperope.shared.settings

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.shared.storage.FileDocumentStore
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class SettingsRepositoryTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a change survives a reload`() = runTest {
        val documents = FileDocumentStore(dir)
        val mirror = DeviceId.parse("0123456789abcdef0123456789abcdef")
        // Values that differ from the defaults, so an equal result after reload shows each field
        // was written.
        val changed = Settings("Desk", false, true, mirror, false, true)
        // update takes a function of the current settings; this one ignores its input and returns
        // the whole new value.
        SettingsRepository(documents).apply { load() }.update { changed }

        assertEquals(changed, SettingsRepository(documents).apply { load() }.settings.value)
    }
}
