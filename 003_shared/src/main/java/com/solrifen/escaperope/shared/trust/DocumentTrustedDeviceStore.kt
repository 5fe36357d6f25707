/*
 * Keeps trusted devices in a JSON list document with an in-memory cache that is filled on the
 * first call and reused after that. Each public call holds one Mutex while it reads or changes the
 * cache, and every save or delete rewrites the whole list. When entries are read, any with a bad
 * id, bad hex, wrong key size or mismatched key digest are dropped. Flags that depend on verified
 * and blocked are also recomputed during reading. Writing stores the fields exactly as they are
 * held.
 */
package com.solrifen.escaperope.shared.trust

import com.solrifen.escaperope.core.crypto.CryptoProvider
import com.solrifen.escaperope.core.crypto.sha256
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.shared.storage.DocumentStore
import com.solrifen.escaperope.shared.storage.DocumentWrites
import com.solrifen.escaperope.shared.storage.JsonDocument
import kotlin.text.hexToByteArray
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

internal class DocumentTrustedDeviceStore(
    documents: DocumentStore,
    private val crypto: CryptoProvider,
    writes: DocumentWrites = DocumentWrites(),
) : TrustedDeviceStore {

    private val document = JsonDocument(
        documents = documents,
        fileName = "trusted-devices.json",
        serializer = ListSerializer(Stored.serializer()),
        initial = emptyList(),
        writes = writes,
    )
    private val lock = Mutex()
    /**
     * Null until the first loaded() call; after that, this map is the source of truth and the file
     * is not read again. Insertion order follows the file, and saving an existing id keeps its
     * position.
     */
    private var devices: LinkedHashMap<DeviceId, TrustedDevice>? = null

    override suspend fun load(): List<TrustedDevice> = lock.withLock { loaded().values.toList() }

    override suspend fun save(device: TrustedDevice) = lock.withLock {
        val all = loaded()
        // The cache changes before the write, so a write that throws leaves the change in memory
        // only.
        all[device.id] = device
        write(all)
    }

    override suspend fun delete(id: DeviceId) = lock.withLock {
        val all = loaded()
        // Deleting an unknown id writes nothing.
        if (all.remove(id) != null) write(all)
    }

    private suspend fun loaded(): LinkedHashMap<DeviceId, TrustedDevice> {
        devices?.let { return it }
        // For duplicate ids, the last entry's value wins but keeps the first entry's position.
        val loaded = document.load().mapNotNull { fromStored(it) }
            .associateByTo(LinkedHashMap()) { it.id }
        devices = loaded
        return loaded
    }

    private suspend fun write(all: Map<DeviceId, TrustedDevice>) {
        document.save(all.values.map { toStored(it) })
    }

    // Entries with a malformed key or a key that does not hash to the stored id are dropped.
    private fun fromStored(stored: Stored): TrustedDevice? {
        val deviceId = DeviceId.parse(stored.id) ?: return null
        val key = stored.publicKey.hexToBytesOrNull() ?: return null
        if (key.size != CryptoProvider.KEY_SIZE) return null
        // Binds the id to the key: the id must equal the digest of the stored key.
        if (DeviceId.fromPublicKeyDigest(crypto.sha256(key)) != deviceId) return null
        // Capabilities are recomputed here: for example, a stored acceptAutomatically=true with
        // verified=false loads as false. An invalid platform tag loads as null.
        return TrustedDevice(
            id = deviceId,
            publicKeyHex = stored.publicKey,
            givenName = stored.givenName,
            nickname = stored.nickname,
            firstSeen = stored.firstSeen,
            lastSeen = stored.lastSeen,
            verified = stored.verified,
            blocked = stored.blocked,
            confirmedForSending = stored.confirmedForSending && !stored.blocked,
            acceptAutomatically = stored.acceptAutomatically && stored.verified && !stored.blocked,
            showNotifications = stored.showNotifications && stored.verified && !stored.blocked,
            platform = stored.platform?.let(::platformHint),
        )
    }

    /**
     * Flags are written as held, without the load-time rules; those rules apply again on the next
     * load.
     */
    private fun toStored(device: TrustedDevice) = Stored(
        id = device.id.hex,
        publicKey = device.publicKeyHex,
        givenName = device.givenName,
        nickname = device.nickname,
        firstSeen = device.firstSeen,
        lastSeen = device.lastSeen,
        verified = device.verified,
        blocked = device.blocked,
        confirmedForSending = device.confirmedForSending,
        acceptAutomatically = device.acceptAutomatically,
        showNotifications = device.showNotifications,
        platform = device.platform,
    )

    /**
     * Fields with defaults may be missing from the JSON and load as false or null.
     */
    @Serializable
    private class Stored(
        val id: String,
        val publicKey: String,
        val givenName: String,
        val nickname: String? = null,
        val firstSeen: Long,
        val lastSeen: Long,
        val verified: Boolean = false,
        val blocked: Boolean = false,
        val confirmedForSending: Boolean = false,
        val acceptAutomatically: Boolean = false,
        val showNotifications: Boolean = false,
        val platform: String? = null,
    )
}

// Converts hex to bytes; null if the hex is invalid.
private fun String.hexToBytesOrNull(): ByteArray? = try {
    hexToByteArray()
} catch (e: IllegalArgumentException) {
    null  // invalid hex
}
