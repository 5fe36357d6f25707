package com.solrifen.escaperope.shared.trust

import com.solrifen.escaperope.core.protocol.DeviceId

/** Where trusted devices and their per-device preferences persist. */
interface TrustedDeviceStore {
    // The API that stores trusted devices.
    suspend fun load(): List<TrustedDevice>
    /**
     * Callers rely on save replacing any existing record with the same id.
     */
    suspend fun save(device: TrustedDevice)
    suspend fun delete(id: DeviceId)
}
