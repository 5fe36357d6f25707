package com.solrifen.escaperope.shared.identity

/**
 * Persists the secret that is this installation's identity.
 */
interface SecretStore {

    /**
     * The stored secret, or `null` when none exists yet. A missing secret is not an error; the
     * caller decides what `null` means.
     */
    suspend fun read(): ByteArray?

    /**
     * Stores the secret, replacing any previous one.
     */
    suspend fun write(secret: ByteArray)
}
