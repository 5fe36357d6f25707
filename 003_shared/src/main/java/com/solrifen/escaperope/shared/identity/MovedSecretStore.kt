package com.solrifen.escaperope.shared.identity

/**
 * Carries a secret from where it was to where it belongs.
 *
 * Reading prefers [to]; when it holds nothing, the secret is fetched from [from] and copied
 * forward into [to] before it is returned. Writes go to [to] only.
 */
class MovedSecretStore(
    private val to: SecretStore,
    private val from: SecretStore,
) : SecretStore {

    override suspend fun read(): ByteArray? =
        to.read() ?: from.read()?.also { to.write(it) }

    override suspend fun write(secret: ByteArray) =
        to.write(secret)
}
