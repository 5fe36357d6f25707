package com.solrifen.escaperope.core.session

/**
 * The coordinator's view of rememberable devices.
 */
interface DeviceDirectory {
    /**
     * Null means the id has not been remembered.
     */
    suspend fun find(id: String): KnownDevice?
    suspend fun remember(id: String, publicKey: ByteArray, name: String)

    /**
     * Does a device other than [id] already use a name whose skeleton is
     * [nameSkeleton]?
     */
    suspend fun isNameUsedByAnother(id: String, nameSkeleton: String): Boolean
}
