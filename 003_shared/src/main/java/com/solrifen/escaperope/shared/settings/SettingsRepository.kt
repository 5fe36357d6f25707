/*
 * Keeps the settings in memory behind a read-only flow and mirrors them to a JSON document through
 * a private on-disk shape. Both load and update run under one mutex, so the read, change and save
 * in update cannot interleave with a load or another update. Device names pass through cleanName
 * both on load and on every update. The mirror target is a parsed DeviceId in memory and its hex
 * string on disk.
 */
package com.solrifen.escaperope.shared.settings

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.ProtocolLimits
import com.solrifen.escaperope.core.protocol.text.DisplayText
import com.solrifen.escaperope.shared.storage.DocumentStore
import com.solrifen.escaperope.shared.storage.DocumentWrites
import com.solrifen.escaperope.shared.storage.JsonDocument
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable

/** Loads, holds, and persists settings, publishing a new [StateFlow] value whenever they change. */
class SettingsRepository(documents: DocumentStore, writes: DocumentWrites = DocumentWrites()) {
    private val document = JsonDocument(documents, "settings.json", Stored.serializer(), Stored(), writes)
    private val lock = Mutex()
    /**
     * Starts at Settings() defaults, so collectors see those until load has published.
     */
    private val state = MutableStateFlow(Settings())
    val settings: StateFlow<Settings> = state.asStateFlow()

    /** Loads the stored settings and publishes them, cleaning the device name and parsing the mirror target. */
    suspend fun load() = lock.withLock {
        val stored = document.load()
        state.value = Settings(
            deviceName = stored.deviceName?.let(::cleanName),
            receiving = stored.receiving,
            knownDevicesOnly = stored.knownDevicesOnly,
            mirrorNotificationsTo = stored.mirrorNotificationsTo?.let(DeviceId::parse),
            showReceivedOnHome = stored.showReceivedOnHome,
            blackBackground = stored.blackBackground,
        )
    }

    /** Applies [change] and writes the result. A no-op change never touches the disk. */
    suspend fun update(change: (Settings) -> Settings) = lock.withLock {
        // Cleaning runs after the caller's change, so a name that cleans to empty becomes null
        // before the comparison below.
        val next = change(state.value).let { it.copy(deviceName = it.deviceName?.let(::cleanName)) }
        // The comparison uses the cleaned value, so a new name that differs only in what cleanName
        // removes counts as unchanged and is not saved.
        if (next != state.value) {
            document.save(
                Stored(
                    deviceName = next.deviceName,
                    receiving = next.receiving,
                    knownDevicesOnly = next.knownDevicesOnly,
                    mirrorNotificationsTo = next.mirrorNotificationsTo?.hex,
                    showReceivedOnHome = next.showReceivedOnHome,
                    blackBackground = next.blackBackground,
                ),
            )
            // Published only after save returns, so if the save throws, the flow keeps the
            // previous value.
            state.value = next
        }
    }

    /**
     * An empty cleaned result becomes null, so neither state nor disk ends up holding an empty
     * name through this path.
     */
    private fun cleanName(name: String): String? = DisplayText.clean(name, ProtocolLimits.MAX_DEVICE_NAME_SCALARS).ifEmpty { null }

    /**
     * Every field has a default, and Stored() is also the fallback handed to JsonDocument.
     */
    @Serializable
    private class Stored(
        val deviceName: String? = null,
        val receiving: Boolean = true,
        val knownDevicesOnly: Boolean = false,
        val mirrorNotificationsTo: String? = null,
        val showReceivedOnHome: Boolean = true,
        val blackBackground: Boolean = false,
    )
}
