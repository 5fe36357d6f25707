package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.channel.DeviceIdentity
import com.solrifen.escaperope.core.channel.Peer
import com.solrifen.escaperope.core.crypto.CryptoProvider
import com.solrifen.escaperope.core.protocol.RetrySchedule
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.Hello
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.core.protocol.text.DisplayText
import com.solrifen.escaperope.core.session.NetworkMonitor
import com.solrifen.escaperope.core.session.OutboundTransfer
import com.solrifen.escaperope.core.session.Paused
import com.solrifen.escaperope.core.session.TransferSender
import com.solrifen.escaperope.shared.history.Direction
import com.solrifen.escaperope.shared.history.HistoryOutcome
import com.solrifen.escaperope.shared.history.TransferHistory
import com.solrifen.escaperope.shared.trust.TrustStore
import kotlin.collections.plus
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.solrifen.escaperope.core.session.SendResult

/**
 * The sending side. Orchestrates one [TransferSender] per outgoing transfer:
 * tracks every transfer (active and finished) into a single observable list for the UI,
 * asks for the user's confirmation when it is needed, and records each transfer in the
 * history once it is over.
 */
class OutgoingTransfers(
    private val scope: CoroutineScope,
    private val crypto: CryptoProvider,
    private val identity: DeviceIdentity,
    private val hello: () -> Hello,
    private val trust: TrustStore,
    private val history: TransferHistory,
    private val confirmer: SendConfirmer,
    /** Network reachability, handed to each sender. */
    private val network: NetworkMonitor = NetworkMonitor { flowOf(true) },
    private val clock: TimeSource.WithComparableMarks = TimeSource.Monotonic,
    private val random: Random = Random.Default,
    private val retryTiming: RetrySchedule.Timing = RetrySchedule.Timing.standard,
    /** Where paused send requests are kept across restarts. Optional. */
    private val held: HeldSends? = null,
) {
    private val state = MutableStateFlow<List<OutgoingTransfer>>(emptyList())

    /** Every send, active and finished, oldest first. */
    val active: StateFlow<List<OutgoingTransfer>> = state.asStateFlow()

    /** Brings the history in line with the sends held from an earlier run. */
    suspend fun restoreHolds() {
        val all = held?.load() ?: return
        // Ones that sat between sessions too long are over for good: say so in the history.
        for (expired in all.expired) {
            history.pauseEnded(Direction.Sent, expired.receiver, expired.offer.transferId)
        }
        // The rest are still waiting: each one gets a paused history entry unless it has one.
        for (waiting in all.waiting) {
            // Matching on direction, device and transfer id keeps a restore run twice from writing
            // duplicate paused entries.
            if (history.entries.value.none {
                    it.direction == Direction.Sent &&
                        it.device == waiting.receiver &&
                        it.transferId == waiting.offer.transferId
                }
            ) {
                history.record(
                    Direction.Sent, waiting.receiver, waiting.deviceName, waiting.offer,
                    HistoryOutcome.Paused, waiting.since,
                )
            }
        }
    }

    /** Starts sending [content] to [target]. */
    @OptIn(ExperimentalStdlibApi::class)
    fun send(target: SendTarget, content: List<OutgoingContent>): OutgoingTransfer {
        // Sixteen random bytes as hex give a 32-character id; parse is expected to accept it, so a
        // null here fails loudly instead of sending with no id.
        val transferId = checkNotNull(TransferId.parse(crypto.randomBytes(TRANSFER_ID_BYTES).toHexString()))
        val offer = ControlMessage.Offer(transferId, content.map { it.item })
        val run = Run(target, offer)
        val sender = TransferSender(
            transfer = OutboundTransfer(offer, content.map { it.source }),
            connector = target.connector,
            crypto = crypto,
            identity = identity,
            hello = hello(),
            expectedPeer = target.deviceId,
            // A device already confirmed for sending needs no confirmation step.
            confirm = if (target.deviceId?.let { trust.isConfirmedForSending(it) } == true) {
                null
            } else {
                run::confirm
            },
            network = network,
            clock = clock,
            random = random,
            retryTiming = retryTiming,
        )
        val entry = OutgoingTransfer(offer, DisplayText.deviceName(target.name, ""), sender, target.deviceId)
        // New entries go at the end, keeping the list oldest first.
        state.update { it + entry }
        scope.launch {
            // If an earlier run kept this request waiting across a restart, that hold
            // continues before the send runs.
            run.continueHold(sender)
            // Runs only after any taken-over hold is in place, so the sender starts already
            // paused.
            run.finish(sender)
        }
        return entry
    }

    /**
     * One send request: what the recipient proved during the handshake, whether the user
     * confirmed it, and the state of its pause.
     */
    private inner class Run(
        private val target: SendTarget,
        private val offer: ControlMessage.Offer,
    ) {
        /** The recipient as it proved itself. */
        private var proven: Peer? = null
        private var provenName: String? = null
        /** The platform the recipient announced in its greeting. */
        private var provenPlatform: String? = null
        private var confirmedByUser: Boolean = false

        private var heldSince: Long? = null
        private var holdNoted: Boolean = false

        /**
         * Takes over a hold an earlier run kept for this receiver: the pause carries on
         * from when it began.
         */
        suspend fun continueHold(sender: TransferSender) {
            val receiver = target.deviceId ?: return
            val held = held ?: return
            // Nothing held for this receiver means there is no earlier pause to carry on.
            val displaced = held.takeOver(receiver, offer) ?: return
            heldSince = displaced.since
            // The pause resumes with the time already spent, measured from the held start; a clock
            // that reads earlier than that start yields zero rather than a negative duration.
            sender.pause((held.now() - displaced.since).coerceAtLeast(0L).milliseconds)
            // What persisted under the displaced one is not named in the history a second
            // time: that entry is dropped and this run writes the only one.
            history.dropUnfinished(Direction.Sent, receiver, displaced.offer.transferId)
        }

        /**
         * Keeps the held sends in step with a pause started by this side: noted while it
         * lasts, cleared once it is over.
         */
        private suspend fun noteHold(paused: Paused?) {
            val held = held ?: return
            val receiver = target.deviceId ?: return
            // A pause started by the recipient, or no pause at all, is never persisted as a hold.
            if (paused?.byMe != true) {
                // Not paused by this side: clear a hold noted earlier, if any.
                if (!holdNoted) return
                holdNoted = false
                heldSince = null
                held.note(offer.transferId, null)
                return
            }
            holdNoted = true
            // The first noted pause fixes the start; later notes during the same hold keep it, so
            // a restored or repeated pause does not reset the clock.
            val since = heldSince ?: held.now().also { heldSince = it }
            val deviceName = trust.find(receiver)?.name
                ?: provenName
                ?: DisplayText.deviceName(target.name, "")
            held.note(
                offer.transferId,
                HeldSends.Held(receiver, deviceName, offer, since),
            )
        }

        /** Presents the proven recipient and, if needed, asks the user to confirm sending to it. */
        suspend fun confirm(peer: Peer, peerHello: Hello): Boolean {
            val presentation = trust.present(
                id = peer.deviceId,
                givenName = peerHello.name,
                fallbackName = peerHello.platform,
            )
            // Kept before the confirmation so a declined send is still recorded under the
            // recipient that proved itself.
            proven = peer
            provenName = presentation.name
            provenPlatform = peerHello.platform
            // Known recipients that need no confirmation go ahead without asking, and
            // confirmedByUser stays false for them.
            if (!presentation.needsSendConfirmation) return true
            return confirmer.confirm(presentation).also { confirmedByUser = it }
        }

        /**
         * Runs the send to its end, then updates the trust store and records the outcome
         * in the history.
         */
        suspend fun finish(sender: TransferSender) {
            var accepted = false
            // The recipient's consent may arrive at any time while the sending is ongoing.
            val watcher = scope.launch {
                // The flag only ever goes from false to true; a later false does not undo an
                // acceptance already seen.
                sender.recipientAccepted.collect { if (it) accepted = true }
            }
            // Pauses are noted in the held sends while they last.
            val noted = scope.launch {
                sender.paused.collect { noteHold(it) }
            }
            // Both collectors are cancelled even when the run throws, so no coroutine outlives the
            // send.
            val result = try {
                sender.run()
            } finally {
                watcher.cancel()
                noted.cancel()
            }
            // Whatever state the run ended in, its hold is cleared so the request is not restored
            // on the next start.
            held?.note(offer.transferId, null)
            proven?.let { peer ->
                // A recipient the user confirmed and that accepted the transfer is
                // remembered as trusted for sending.
                if (confirmedByUser && (accepted || result.meansAccepted)) {
                    trust.confirmForSending(
                        id = peer.deviceId,
                        publicKey = peer.publicKey,
                        name = provenName.orEmpty(),
                    )
                }
            }
            // Only a recipient that proved itself in the handshake gets its platform noted; a send
            // that never got that far leaves the trust store untouched.
            proven?.let { peer -> provenPlatform?.let { trust.notePlatform(peer.deviceId, it) } }
            // The proven identity wins over the one the target named; with neither, nothing is
            // written to the history for this send.
            val receiver = proven?.deviceId ?: target.deviceId ?: return
            val name = trust.find(receiver)?.name ?: provenName ?: DisplayText.deviceName(target.name, "")
            history.record(Direction.Sent, receiver, name, offer, result.forHistory)
        }
    }

    private companion object {
        /**
         * Size of the random transfer id, in bytes.
         */
        const val TRANSFER_ID_BYTES = 16
    }
}

/** Whether the send ended with the receiver having accepted it. */
internal val SendResult.meansAccepted: Boolean
    get() = this is SendResult.Completed || this is SendResult.MayHaveBeenDelivered

/**
 * What a send's ending means for the history that remembers it.
 *
 * Every kind of failure is recorded as [HistoryOutcome.Failed].
 *
 * [SendResult.MayHaveBeenDelivered] is recorded as [HistoryOutcome.Unconfirmed]: neither
 * done nor failed.
 */
internal val SendResult.forHistory: HistoryOutcome
    get() = when (this) {
        SendResult.Completed -> HistoryOutcome.Completed
        // Not counted as failed because the receiver may already hold the items, even though
        // meansAccepted treats it as accepted.
        SendResult.MayHaveBeenDelivered -> HistoryOutcome.Unconfirmed
        is SendResult.Declined -> HistoryOutcome.Declined
        is SendResult.Cancelled -> HistoryOutcome.Cancelled
        SendResult.Interrupted -> HistoryOutcome.Interrupted
        // These endings are told apart by SendResult but all collapse to Failed, so history keeps
        // none of the distinction.
        SendResult.NotSupported,
        is SendResult.Incompatible,
        SendResult.CouldNotVerify,
        SendResult.CouldNotReach,
        is SendResult.Failed,
        -> HistoryOutcome.Failed
    }
