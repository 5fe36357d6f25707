package com.solrifen.escaperope.shared.trust

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.text.DisplayText
import com.solrifen.escaperope.core.session.DeviceDirectory
import com.solrifen.escaperope.core.session.KnownDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the set of devices this install has remembered (trust-on-first-use) and lets the
 * ceremony / sending layers change what is allowed from them:
 *  - verified,
 *  - nickname (a local-only label; empty → fall back to the sender's given name),
 *  - accept-automatically (verified devices only),
 *  - show-notifications (verified devices only),
 *  - blocked,
 *  - confirmedForSending.
 *
 * Concurrency: the public functions are the serialization boundary. A single [Mutex]
 * guards mutation, and changed records are saved before they are published. State is a
 * single immutable [Map] replaced by copy; [devices] is a projection of that same map, never
 * a second source of truth.
 *
 * [onForgotten] is called after the lock has been released, and only when a record was
 * actually removed.
 */
class TrustStore(
  private val store: TrustedDeviceStore,
  private val nowMillis: () -> Long,
  private val onForgotten: suspend (DeviceId) -> Unit = {},
) : DeviceDirectory {
  private val lock = Mutex()
  private val state = MutableStateFlow<Map<DeviceId, TrustedDevice>>(emptyMap())
  private val listed = MutableStateFlow<List<TrustedDevice>>(emptyList())
  val devices: StateFlow<List<TrustedDevice>> = listed.asStateFlow()

  suspend fun load() = lock.withLock {
    // Replaces the whole in-memory state; duplicate ids from the store keep the last record.
    publish(store.load().associateBy { it.id })
  }

  // Reads the current snapshot without taking the lock, so it may miss a write that is still in
  // progress.
  override suspend fun find(id: DeviceId): KnownDevice? =
    state.value[id]?.let {
      KnownDevice(it.displayName, it.verified, it.blocked, it.acceptAutomatically, it.showNotifications)
    }

  override suspend fun remember(id: DeviceId, publicKey: ByteArray, name: String) =
    upsert(id, publicKey, name) { it }

  /**
   * True if another device has a name with the same skeleton, unless both that device and
   * this one are verified.
   */
  override suspend fun isNameUsedByAnother(id: DeviceId, nameSkeleton: String): Boolean {
    val mine = state.value[id]
    return state.value.values.any { device ->
      device.id != id &&
        DisplayText.nameSkeleton(device.displayName) == nameSkeleton &&
        (!device.verified || mine?.verified != true)
    }
  }

  fun isConfirmedForSending(id: DeviceId): Boolean =
    state.value[id]?.let { !it.blocked && (it.confirmedForSending || it.verified) } == true

  suspend fun confirmForSending(id: DeviceId, publicKey: ByteArray, name: String) =
    upsert(id, publicKey, name) { it.copy(confirmedForSending = true) }

  suspend fun seen(id: DeviceId, name: String) {
    update(id) { it.copy(givenName = name, lastSeen = nowMillis()) }
  }

  suspend fun notePlatform(id: DeviceId, platform: String) {
    // Unrecognised platforms leave any existing hint untouched.
    val hint = platformHint(platform) ?: return
    update(id) { it.copy(platform = hint) }
  }

  /** Every user-facing identity presentation uses the same fingerprint and name rules. */
  fun present(id: DeviceId, givenName: String, fallbackName: String): DevicePresentation {
    val known = state.value[id]
    // A remembered device shows its stored display name; the given and fallback names apply only
    // to unknown ids.
    val name = known?.displayName ?: DisplayText.deviceName(givenName, fallbackName)
    val skeleton = DisplayText.nameSkeleton(name)
    // Same rule as isNameUsedByAnother, computed against the name that will actually be shown.
    val clash = state.value.values.any { other ->
      other.id != id &&
        DisplayText.nameSkeleton(other.displayName) == skeleton &&
        (!other.verified || known?.verified != true)
    }
    return DevicePresentation(
      name,
      id.shortFingerprint,
      known != null,
      known?.verified ?: false,
      clash,
      !isConfirmedForSending(id),
    )
  }

  /** True if the device is known. */
  suspend fun markVerified(id: DeviceId): Boolean = update(id) { it.copy(verified = true) }

  /** Unverifying also turns off automatic acceptance and notifications. */
  suspend fun unverify(id: DeviceId): Boolean = update(id) {
    // Clearing the dependent capabilities keeps the rule that only verified devices may accept
    // automatically or notify.
    it.copy(verified = false, acceptAutomatically = false, showNotifications = false)
  }

  /** No nickname (null or empty after cleaning) → the sender's name is shown instead. */
  suspend fun rename(id: DeviceId, nickname: String?): Boolean = update(id) { device ->
    device.copy(nickname = nickname?.let { DisplayText.clean(it, MAX_NICKNAME_SCALARS) }?.takeIf { it.isNotEmpty() })
  }

  /** Only a verified, non-blocked device may be accepted automatically. */
  suspend fun setAcceptAutomatically(id: DeviceId, enabled: Boolean): Boolean =
    setVerifiedOnly(id, enabled) { device -> device.copy(acceptAutomatically = enabled) }

  /** Only a verified, non-blocked device may produce local notifications. */
  suspend fun setShowNotifications(id: DeviceId, enabled: Boolean): Boolean =
    setVerifiedOnly(id, enabled) { device -> device.copy(showNotifications = enabled) }

  /** Blocking revokes future send confirmation and clears every capability. */
  suspend fun setBlocked(id: DeviceId, blocked: Boolean): Boolean = update(id) {
    if (blocked) {
      it.copy(
        blocked = true,
        confirmedForSending = false,
        acceptAutomatically = false,
        showNotifications = false,
      )
    } else {
      // Unblocking does not restore the confirmation or capabilities cleared when blocking.
      it.copy(blocked = false)
    }
  }

  /**
   * Deletes the record under the lock, then notifies [onForgotten] once the lock is
   * released if there was a record to delete.
   */
  suspend fun forget(id: DeviceId) {
    val remembered = lock.withLock {
      // Returning false here skips the delete and the callback, so forgetting an unknown id twice
      // is a no-op.
      if (!state.value.containsKey(id)) return@withLock false
      store.delete(id)
      publish(state.value - id)
      true
    }
    // Runs outside the lock, so the callback may call back into this store without deadlocking on
    // the non-reentrant Mutex.
    if (remembered) onForgotten(id)
  }

  /**
   * Enabling is only applied to a verified, non-blocked device; disabling is always applied.
   * Returns whether [change] was applied.
   */
  private suspend fun setVerifiedOnly(
    id: DeviceId,
    enabled: Boolean,
    change: (TrustedDevice) -> TrustedDevice,
  ): Boolean {
    // Set inside the locked update block and read after it returns, so it reflects the record as
    // it was under the lock.
    var allowed = false
    update(id) { device ->
      allowed = !enabled || (device.verified && !device.blocked)
      if (allowed) change(device) else device
    }
    // If the id is unknown the block never runs and this stays false, so the caller cannot tell an
    // unknown device from a refused change.
    return allowed
  }

  /** Applies [change] and persists through [store.save] if it changed anything. Returns whether the device is known. */
  private suspend fun update(id: DeviceId, change: (TrustedDevice) -> TrustedDevice): Boolean =
    lock.withLock {
      val current = state.value[id] ?: return@withLock false
      val changed = change(current)
      if (changed != current) {
        // Saving before publishing means a failed save throws out of the lock with the in-memory
        // state unchanged, so observers never see a record that is not stored.
        store.save(changed) // durable before publishing
        publish(state.value + (id to changed))
      }
      true
    }

  /**
   * Remembers an unknown peer, or refreshes the name and last-seen time of an existing one,
   * then applies [change] and saves the result if it differs from the stored record.
   */
  @OptIn(ExperimentalStdlibApi::class)
  private suspend fun upsert(
    id: DeviceId,
    publicKey: ByteArray,
    name: String,
    change: (TrustedDevice) -> TrustedDevice,
  ) {
    lock.withLock {
      val now = nowMillis()
      val current = state.value[id]
      // The public key is stored only on first sight; later calls with a different key do not
      // replace it.
      val base = current?.copy(givenName = name, lastSeen = now)
        ?: TrustedDevice(
          id = id,
          publicKeyHex = publicKey.toHexString(),
          givenName = name,
          firstSeen = now,
          lastSeen = now,
        )
      val changed = change(base)
      if (changed != current) {
        // The comparison is against the stored record, not the refreshed base, so a known device
        // is saved again on every call because lastSeen moves forward.
        store.save(changed) // durable before publishing
        publish(state.value + (id to changed))
      }
    }
  }

  private fun publish(devices: Map<DeviceId, TrustedDevice>) {
    state.value = devices
    // The list is ordered by lastSeen, newest first, and rebuilt from the same map on every
    // publish, so it never drifts from the lookup state.
    listed.value = devices.values.sortedByDescending { it.lastSeen }
  }

  private companion object {
    const val MAX_NICKNAME_SCALARS = 64
  }
}

/** Longest platform tag accepted by [platformHint]. */
private const val MAX_PLATFORM_LENGTH = 16

/**
 * The platform tag if it is 1 to [MAX_PLATFORM_LENGTH] lowercase letters `a`–`z`, otherwise null.
 */
internal fun platformHint(platform: String): String? =
    platform.takeIf { it.length in 1..MAX_PLATFORM_LENGTH && it.all { c -> c in 'a'..'z' } }
