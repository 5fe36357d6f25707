package com.solrifen.escaperope.desktop.windows

import com.solrifen.escaperope.shared.identity.FileSecretStore
import com.solrifen.escaperope.shared.identity.SecretStore
import com.solrifen.escaperope.shared.identity.SecretStoreException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Stores the identity key encrypted at rest with Windows DPAPI.
 *
 * The encrypted blob is decryptable only by this Windows account. A key
 * that an earlier run left unprotected is migrated on the first read.
 */
internal class DpapiSecretStore(
    private val file: FileSecretStore,
    /** Where an earlier run stored the key unprotected. Migrated once, then deleted. */
    private val unprotected: Path,
) : SecretStore {

    override suspend fun read(): ByteArray? {
        // A protected key takes precedence. The unprotected path is consulted only when no
        // protected copy exists.
        file.read()?.let { wrapped ->
            return try {
                Dpapi.unprotect(wrapped)
            } catch (e: WindowsException) {
                // A blob that exists but cannot be decrypted is reported as an error, not as a
                // missing key.
                throw SecretStoreException("the identity key cannot be unprotected: ${e.message}", e)
            }
        }
        return adoptUnprotected()
    }

    override suspend fun write(secret: ByteArray) {
        val wrapped = try {
            Dpapi.protect(secret)
        } catch (e: WindowsException) {
            throw SecretStoreException("the identity key cannot be protected: ${e.message}", e)
        }
        file.write(wrapped)
    }

    private suspend fun adoptUnprotected(): ByteArray? {
        val key = FileSecretStore(unprotected).read() ?: return null
        // Wrap the key before deleting the plaintext copy, so a crash
        // in between cannot lose it.
        write(key.copyOf())
        try {
            // If deletion fails, the protected copy is already written, so later reads use it and
            // never retry the migration.
            Files.delete(unprotected)
        } catch (e: IOException) {
            throw SecretStoreException("the unprotected identity key cannot be deleted: ${e.message}", e)
        }
        return key
    }
}
