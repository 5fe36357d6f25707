/*
 * Tests loadOrCreateIdentity over a FileSecretStore. The first call creates and stores a key, and
 * a later call loads the same identity. A damaged or unreadable key file yields Unavailable and is
 * left as it was.
 */
package com.solrifen.escaperope.shared.identity

import com.solrifen.escaperope.core.crypto.platformCryptoProvider
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class IdentityTest {
    @TempDir
    lateinit var dir: Path
    private val crypto = platformCryptoProvider()

    @Test
    fun `an identity is created once, kept owner-only and reloaded`() = runTest {
        val key = dir.resolve("identity.key")
        // assertIs both checks the result is Ready and returns it cast, so created and identity
        // can be read directly.
        val created = assertIs<IdentityResult.Ready>(loadOrCreateIdentity(crypto, FileSecretStore(key)))
        assertTrue(created.created)
        // Permission bits can be checked only where the file system offers a POSIX view; elsewhere
        // the check is skipped.
        if (key.fileSystem.supportedFileAttributeViews().contains("posix")) {
            // Owner may read and write; group and others get nothing.
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(key)))
        }
        val reloaded = assertIs<IdentityResult.Ready>(loadOrCreateIdentity(crypto, FileSecretStore(key)))
        assertFalse(reloaded.created)
        // Equal device ids show that the stored key was read back and no new key was made.
        assertEquals(created.identity.deviceId, reloaded.identity.deviceId)
    }

    @Test
    fun `a damaged or unreadable key is reported and never replaced`() = runTest {
        // Five bytes that are not a valid key stand in for a damaged file.
        val damaged = dir.resolve("identity.key").also { Files.write(it, ByteArray(5)) }
        assertIs<IdentityResult.Unavailable>(loadOrCreateIdentity(crypto, FileSecretStore(damaged)))
        // The size is still 5, so the damaged file was left in place and not overwritten with a
        // fresh key.
        assertEquals(5, Files.size(damaged))

        // A directory at the key path cannot be read as a key file, and the reported cause is
        // SecretStoreException.
        val unreadable = Files.createDirectory(dir.resolve("folder.key"))
        val result = assertIs<IdentityResult.Unavailable>(loadOrCreateIdentity(crypto, FileSecretStore(unreadable)))
        assertIs<SecretStoreException>(result.cause)
    }
}
