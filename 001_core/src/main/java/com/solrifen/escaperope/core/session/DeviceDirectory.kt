package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.DeviceId

/**
 * The coordinator's view of rememberable devices.
 */
interface DeviceDirectory {
    /**
     * Null means the id has not been remembered.
     */
    suspend fun find(id: DeviceId): KnownDevice?
    suspend fun remember(id: DeviceId, publicKey: ByteArray, name: String)

    /**
     * Does a device other than [id] already use a name whose skeleton is
     * [nameSkeleton]?
     */
    suspend fun isNameUsedByAnother(id: DeviceId, nameSkeleton: String): Boolean
}
