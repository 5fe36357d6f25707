package com.solrifen.escaperope.shared.identity

import com.solrifen.escaperope.core.channel.DeviceIdentity
import com.solrifen.escaperope.core.crypto.CryptoProvider

/**
 * Loads the stored identity, or creates and stores one when none exists yet.
 *
 * A newly created secret is read back after writing, so that a failed write is found out
 * rather than believed.
 */
suspend fun loadOrCreateIdentity(
    crypto: CryptoProvider,
    secrets: SecretStore,
): IdentityResult {
    val stored =
        try {
            secrets.read()
        } catch (storage: SecretStoreException) {
            return IdentityResult.Unavailable(storage)
        }

    if (stored != null) {
        // A secret of any other length is not this key and must not be used as one, nor
        // generated over.
        if (stored.size != CryptoProvider.KEY_SIZE) {
            // Returned before any generation, so a damaged secret is never overwritten by a new
            // identity.
            return IdentityResult.Unavailable(null)
        }
        val identity = DeviceIdentity.fromPrivateKey(crypto, stored)
        // Wipes the raw key once the identity has been built; fromPrivateKey must not keep this
        // array.
        stored.fill(0)
        return IdentityResult.Ready(identity, created = false)
    }

    // Every path after generation, including the early returns, clears privateKey in the finally
    // block.
    val (identity, privateKey) = DeviceIdentity.generate(crypto)
    try {
        try {
            secrets.write(privateKey)
        } catch (storage: SecretStoreException) {
            return IdentityResult.Unavailable(storage)
        }

        val readBack =
            try {
                secrets.read()
            } catch (storage: SecretStoreException) {
                return IdentityResult.Unavailable(storage)
            }

        // A successful write that reads back differently, or not at all, is treated like a failed
        // write, and no identity is handed out.
        if (readBack == null || !readBack.contentEquals(privateKey)) {
            return IdentityResult.Unavailable(null)
        }
        // On a mismatch the read-back copy is returned without being cleared.
        readBack.fill(0)

        return IdentityResult.Ready(identity, created = true)
    } finally {
        privateKey.fill(0)
    }
}
