package com.solrifen.escaperope.shared.trust

import com.solrifen.escaperope.core.protocol.DeviceId

/**
 * Reads through two [TrustedDeviceStore]s — [shared] and [own] (this device's local-only
 * records) — and combines them for callers. Where both have a device, [own]'s record wins;
 * [own]-only records are appended after [shared]'s.
 *
 * Writes route only to [own].
 */
class LayeredTrustedDeviceStore(
    private val shared: TrustedDeviceStore,
    private val own: TrustedDeviceStore,
) : TrustedDeviceStore {

    // Loads the merged list of devices.
    override suspend fun load(): List<TrustedDevice> {
        // Own records, by id.

        val ownById = own.load().associateBy { it.id }
        // Shared records.
        val sharedList = shared.load()

        // Ids of the shared devices.
        val sharedIds = sharedList.mapTo(HashSet()) { it.id }
        // Shared order is kept and an own record replaces its shared twin in place, so a device
        // never appears twice; own-only devices follow. An empty own store yields the shared list
        // unchanged.
        return sharedList.map { device -> ownById[device.id] ?: device } + ownById.values.filter { it.id !in sharedIds }
    }

    /**
     * Saving goes only to own, so a later load shows the change over the shared copy without
     * altering it.
     */
    override suspend fun save(device: TrustedDevice) = own.save(device)
    /**
     * Deleting a device present in shared only removes the own override; the shared record shows
     * again.
     */
    override suspend fun delete(id: DeviceId) = own.delete(id)
}
