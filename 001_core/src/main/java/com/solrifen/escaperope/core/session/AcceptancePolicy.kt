package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.Peer
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.DeclineReason
import com.solrifen.escaperope.core.protocol.message.Hello
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.text.DisplayText
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

/**
 * Decides whether an incoming offer is declined, and when to ask the user about it. The policy
 * decides when to ask; the [Prompter] asks and hands the answer back.
 *
 * The policy bounds three things:
 *
 *  • how many prompts may wait for an answer at once, per paired device and across all unknown devices,
 *  • how many prompts may start per minute, and
 *  • how many notifications a verified device may show per minute.
 *
 * The request carries whether the device is known, whether it is verified and whether its name is
 * already used by another device, so that the prompt can say so.
 *
 * Returning `null` from [decline] accepts the offer.
 */
class AcceptancePolicy(
    private val directory: DeviceDirectory,
    /** Asked whether an offer fits. */
    private val storage: InboundStorage,
    private val prompter: Prompter,
    /** Re-read on every offer. */
    private val knownDevicesOnly: () -> Boolean,
    /** How many transfers are running right now. */
    private val liveTransferCount: () -> Int,
    private val clock: TimeSource.WithComparableMarks = TimeSource.Monotonic,
) : NewOfferPolicy {

    companion object {
        /** Most requests from unknown devices that may wait for an answer at once, across all of them. */
        const val MAX_PENDING_FROM_UNKNOWN: Int = 3

        /** Most requests a single paired device may have waiting on the user at once. */
        const val MAX_PENDING_PER_KNOWN_DEVICE: Int = 3

        /** Prompts per minute, per unverified paired device and across all unknown devices. */
        const val MAX_PROMPTS_PER_MINUTE: Int = 5

        /** Notifications a single device may show per minute. */
        const val MAX_NOTIFICATIONS_PER_MINUTE: Int = 30

        /** Most transfers in flight at once; further file offers are declined as Busy. */
        const val MAX_LIVE_TRANSFERS: Int = 8

        private val WINDOW: Duration = 1.toDuration(DurationUnit.MINUTES)
    }

    private var pendingFromUnknown = 0
    private val pendingByDevice = HashMap<DeviceId, Int>()
    private val promptsFromUnknown = RecentEvents()
    private val promptsByDevice = HashMap<DeviceId, RecentEvents>()
    private val notificationsByDevice = HashMap<DeviceId, RecentEvents>()

    /** How many devices we are keeping a rate record for right now. */
    internal val devicesCounted: Int get() = promptsByDevice.size + notificationsByDevice.size

    override suspend fun decline(
        peer: Peer,
        peerHello: Hello,
        offer: ControlMessage.Offer,
    ): DeclineReason? {
        val id = peer.deviceId

        // Drop entries whose events have all aged out.
        promptsByDevice.values.removeAll { it.count() == 0 }
        notificationsByDevice.values.removeAll { it.count() == 0 }

        val known = directory.find(id)

        // A blocked device can neither prompt us nor show us anything.
        if (known?.blocked == true) return DeclineReason.NotAllowed
        // Runs after the blocked check. Unknown devices are refused outright while
        // knownDevicesOnly reads true.
        if (known == null && knownDevicesOnly()) return DeclineReason.NotAllowed

        // Notifications are not a reason to admit anybody.
        val hasNotification = offer.items.any { it.kind == ItemKind.Notification }
        // One notification item makes the whole offer a notification offer. It returns before the
        // file checks, so it does not count against live transfers, storage or prompt limits.
        if (hasNotification) {
            // Only a verified device allowed to show notifications may send them, within a per-minute limit.
            if (known?.verified != true || !known.showNotifications) return DeclineReason.NotAllowed
            val notifications = notificationsByDevice.getOrPut(id) { RecentEvents() }
            // Counts offers in the last minute. With a limit of 30, the 31st offer within a minute
            // is declined until the oldest one ages out.
            if (notifications.count() >= MAX_NOTIFICATIONS_PER_MINUTE) return DeclineReason.Busy
            notifications.add()
            return null
        }

        // Past this, a file is coming.
        if (liveTransferCount() >= MAX_LIVE_TRANSFERS) return DeclineReason.Busy
        // Capacity is checked before any prompt, so the user is never asked about an offer that
        // could not be stored.
        if (!storage.hasRoomFor(id, offer)) return DeclineReason.TooLarge

        // A verified device that was told to accept automatically needs no question.
        if (known?.verified == true && known.acceptAutomatically) return null

        // What the device calls itself is stated, not verified.
        val fallbackName = DisplayText.deviceName(peerHello.name, peerHello.platform)
        val request =
            PromptRequest(
                deviceId = id,
                deviceName = known?.name ?: fallbackName,
                isKnown = known != null,
                isVerified = known?.verified == true,
                nameUsedByAnotherDevice =
                    directory.isNameUsedByAnother(
                        id,
                        DisplayText.nameSkeleton(known?.name ?: fallbackName),
                    ),
                offer = offer,
            )

        // A null answer means a pending or per-minute limit was hit and no prompt was shown, which
        // is reported as Busy. False means the user said no.
        val accepted =
            if (known != null) {
                askAboutKnown(id, known, request)
            } else {
                askAboutUnknown(request)
            } ?: return DeclineReason.Busy

        if (!accepted) return DeclineReason.Rejected

        // Remember the device's public key under the name it gave.
        directory.remember(id, peer.publicKey, fallbackName)
        return null
    }

    private suspend fun askAboutUnknown(request: PromptRequest): Boolean? {
        // Unknown devices share one limit on waiting prompts and one on prompts per minute.
        if (pendingFromUnknown >= MAX_PENDING_FROM_UNKNOWN) return null
        if (promptsFromUnknown.count() >= MAX_PROMPTS_PER_MINUTE) return null

        // Both counters rise before the suspending ask, so concurrent offers see this prompt at
        // once. The finally block releases the pending slot even if ask throws or is cancelled,
        // but the per-minute event stays recorded.
        promptsFromUnknown.add()
        pendingFromUnknown++
        return try {
            prompter.ask(request)
        } finally {
            pendingFromUnknown--
        }
    }

    /**
     * Asks about a paired device's offer. A device may have at most [MAX_PENDING_PER_KNOWN_DEVICE]
     * prompts waiting at once; an unverified one is also limited to [MAX_PROMPTS_PER_MINUTE] prompts
     * per minute. A prompt counts toward the minute when it is asked, not when it is answered.
     */
    private suspend fun askAboutKnown(
        id: DeviceId,
        known: KnownDevice,
        request: PromptRequest,
    ): Boolean? {
        val pending = pendingByDevice[id] ?: 0
        val recent = promptsByDevice.getOrPut(id) { RecentEvents() }

        if (pending >= MAX_PENDING_PER_KNOWN_DEVICE) return null
        // A verified paired device is limited only by pending prompts, not by the per-minute
        // count.
        if (!known.verified && recent.count() >= MAX_PROMPTS_PER_MINUTE) return null

        recent.add()
        pendingByDevice[id] = pending + 1
        return try {
            prompter.ask(request)
        } finally {
            // Re-reads the count rather than reusing pending, because other offers from this
            // device may have started or finished while the prompt was suspended. Removing the
            // entry at zero keeps the map limited to devices with open prompts.
            val left = (pendingByDevice[id] ?: 1) - 1
            if (left == 0) pendingByDevice.remove(id) else pendingByDevice[id] = left
        }
    }

    /** Timestamps within the last WINDOW, by elapsed time, so a clock change neither extends nor ends a window. */
    private inner class RecentEvents {
        private val times = ArrayDeque<ComparableTimeMark>()

        fun add() {
            times.add(clock.markNow())
        }

        fun count(): Int {
            // Marks are appended in time order, so the deque is oldest first and pruning can stop
            // at the first mark younger than WINDOW.
            while (times.isNotEmpty() && times.first().elapsedNow() >= WINDOW) times.removeFirst()
            return times.size
        }
    }
}
