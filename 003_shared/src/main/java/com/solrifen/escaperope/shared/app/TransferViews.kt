package com.solrifen.escaperope.shared.app

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.session.InboundOutcome
import com.solrifen.escaperope.core.session.Paused
import com.solrifen.escaperope.core.session.ReceiverSession
import com.solrifen.escaperope.core.session.ReceiverState
import com.solrifen.escaperope.core.session.SendProgress
import com.solrifen.escaperope.core.session.SenderState
import com.solrifen.escaperope.core.session.isForTheUser
import com.solrifen.escaperope.shared.transfer.OutgoingTransfer

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile

/**
 * Transfers shaped for the screens instead of the protocol: waiting, active and ended, with device
 * names taken from the trust store where it has them.
 */

private fun EscapeRope.nameOf(device: DeviceId): String =
    trust.devices.value.firstOrNull { it.id == device }?.displayName.orEmpty()

/** Row id of an incoming transfer, shared by its waiting and active rows. */
private fun incomingId(sender: DeviceId, transferId: TransferId) = "in:$sender:$transferId"

/**
 * The name comes from the trust store by the peer's device id, and is empty when the device is
 * unknown there.
 */
internal fun EscapeRope.nameOf(session: ReceiverSession): String =
    nameOf(session.peer.deviceId)

/**
 * Every held incoming transfer. Re-emits when the trusted devices change so names stay current; a
 * sender the trust store doesn't know gets an empty name.
 */
fun EscapeRope.waitingTransfers(): Flow<List<WaitingTransfer>> =
    combine(waitingRecords, trust.devices) { records, _ ->
        records.map { record ->
            WaitingTransfer(
                id = incomingId(record.sender, record.transferId),
                sender = record.sender,
                deviceName = nameOf(record.sender),
                offer = record.offer,
                heldBytes = record.heldBytes,
                totalBytes = record.offer.items.sumOf { it.size },
                since = record.lastActivity,
                paused = pausedOrNull(record.pausedHere, record.pausedBySender),
                hold = holdIncoming(record.sender, record.transferId),
                stop = { inBackground { cancelIncoming(record.sender, record.transferId) } },
            )
        }
    }

/**
 * Pausing or resuming runs in the background; whether it succeeded is ignored.
 */
private fun EscapeRope.holdIncoming(sender: DeviceId, transferId: TransferId): (Boolean) -> Unit = { paused ->
    inBackground { if (paused) pauseIncoming(sender, transferId) else resumeIncoming(sender, transferId) }
}

/**
 * A hold by either side yields a Paused; null means that neither side holds the transfer.
 */
private fun pausedOrNull(byMe: Boolean, byPeer: Boolean): Paused? =
    if (byMe || byPeer) Paused(byMe, byPeer) else null

/**
 * Everything moving right now, incoming and outgoing.
 */
fun EscapeRope.activeTransfers(): Flow<List<ActiveTransfer>> =
    combine(incoming, outgoing) { receiving, sending ->
        // Only outgoing transfers meant for the user are shown.
        receiving.map { asActive(it) } + sending.filter { it.offer.isForTheUser() }.map { it.asActive() }
    }.flatMapLatest { active ->
        if (active.isEmpty()) flowOf(emptyList()) else combine(active) { it.filterNotNull() }
    }

/**
 * `null` whenever the session isn't receiving, so it gets no row.
 */
private fun EscapeRope.asActive(session: ReceiverSession): Flow<ActiveTransfer?> = session.state.map { state ->
    (state as? ReceiverState.Receiving)?.let {
        // The total is the sum of the offered item sizes, so two items of 300 and 700 bytes give
        // 1000.
        val total = it.offer.items.sumOf { item -> item.size }
        ActiveTransfer(
            id = incomingId(session.peer.deviceId, it.offer.transferId),
            incoming = true,
            deviceName = nameOf(session),
            offer = it.offer,
            status = it.paused?.let { p ->
                ActiveTransfer.Status.Paused(p.byMe, p.byPeer, it.receivedBytes, total)
            } ?: ActiveTransfer.Status.Moving(it.receivedBytes, total),
            hold = holdIncoming(session.peer.deviceId, it.offer.transferId),
            stop = session::cancel,
        )
    }
}

/**
 * A paused transfer shows the bytes sent as of the most recent [SenderState.Sending] seen.
 */
private fun OutgoingTransfer.asActive(): Flow<ActiveTransfer?> {
    // The total is taken once from the offer; the Moving status below uses the sender's own
    // totalBytes instead.
    val total = offer.items.sumOf { it.size }
    // Outlives each emission of combine, so a pause keeps showing the last sentBytes seen while
    // Sending. It stays 0 if the transfer is paused before any Sending state arrives.
    var lastSentBytes = 0L
    return combine(progress, paused) { progress, paused ->
        (progress as? SendProgress.Connected)?.state
            ?.let { it as? SenderState.Sending }
            ?.let { lastSentBytes = it.sentBytes }

        // While held and not yet ended, the hold decides the status whatever the session is doing.
        if (paused != null && progress !is SendProgress.Ended) {
            ActiveTransfer(
                id = "out:${offer.transferId}",
                incoming = false,
                deviceName = targetName,
                offer = offer,
                status = with(paused) { ActiveTransfer.Status.Paused(byMe, byPeer, lastSentBytes, total) },
                hold = this::hold,
                stop = { cancel() },
            )
        } else {
            // Without a hold, or once ended, the status follows the session alone, and Ended
            // yields no row.
            asActive(progress)
        }
    }
}

/**
 * The return value of pause or resume is passed through unchanged.
 */
internal fun OutgoingTransfer.hold(paused: Boolean) =
    if (paused) pause() else resume()

private fun OutgoingTransfer.asActive(progress: SendProgress): ActiveTransfer? {
    // Connecting and Waiting come before any session state exists. Connected maps the sender state
    // one to one.
    val status = when (progress) {
        SendProgress.Connecting -> ActiveTransfer.Status.Connecting
        SendProgress.Waiting -> ActiveTransfer.Status.Waiting
        is SendProgress.Ended -> return null
        is SendProgress.Connected -> when (val state = progress.state) {
            // A SenderState.Ended inside Connected still shows as Waiting; only SendProgress.Ended
            // removes the row.
            SenderState.Confirming -> ActiveTransfer.Status.Confirming
            SenderState.AwaitingAnswer -> ActiveTransfer.Status.AwaitingAnswer
            is SenderState.Sending -> ActiveTransfer.Status.Moving(state.sentBytes, state.totalBytes)
            SenderState.AwaitingCompletion -> ActiveTransfer.Status.Finishing
            is SenderState.Ended -> ActiveTransfer.Status.Waiting
        }
    }
    // The id is prefixed with "out:" so it never matches an incoming row id, which starts with
    // "in:".
    return ActiveTransfer(
        id = "out:${offer.transferId}",
        incoming = false,
        deviceName = targetName,
        offer = offer,
        status = status,
        hold = this::hold,
        stop = { cancel() },
    )
}

/**
 * Transfers that reached an end, received and sent both, as they end.
 *
 * Each new session is watched on its own coroutine, so one that stays open doesn't hold up the rest.
 */
fun EscapeRope.endedTransfers(): Flow<EndedTransfer> = channelFlow {
    launch {
        // Incoming sessions are watched on their own child coroutine, because eachNew never
        // returns while the StateFlow stays open, and the outgoing loop below would otherwise
        // never start.
        incoming.eachNew { launch { received(it)?.let { transfer -> send(transfer) } } }
    }
    outgoing.eachNew { transfer ->
        // Only transfers meant for the user reach the log.
        if (transfer.offer.isForTheUser()) {
            launch {
                // Suspends until the progress reaches Ended. The cast holds because first returns
                // the element that matched the predicate.
                val ended = transfer.progress.first { it is SendProgress.Ended } as SendProgress.Ended
                send(
                    EndedTransfer(
                        incoming = false,
                        device = null,
                        deviceName = transfer.targetName,
                        offer = transfer.offer,
                        received = null,
                        sent = ended.result,
                    ),
                )
            }
        }
    }
}

/** Collects a `StateFlow`, acting on each element that wasn't in the previous list. */
internal suspend fun <T> StateFlow<List<T>>.eachNew(action: (T) -> Unit) {
    // Membership uses equals on the elements, so an element equal to one in the previous list is
    // not acted on again. One that drops out and later returns counts as new.
    var known = emptySet<T>()
    collect { now ->
        now.filterNot { it in known }.forEach(action)
        // Only the latest list is remembered, not every element ever seen.
        known = now.toSet()
    }
}

/**
 * How a received session ended: what was sent and the outcome. Null when no offer was ever received
 * or the connection was lost.
 */
internal suspend fun EscapeRope.received(session: ReceiverSession): EndedTransfer? {
    var offer: ControlMessage.Offer? = null
    // Only the last Receiving state before Ended is kept, so the offer is the one that was
    // actually being received. A session that ends without ever receiving leaves offer null.
    session.state.takeWhile { it !is ReceiverState.Ended }.collect {
        if (it is ReceiverState.Receiving) offer = it.offer
    }
    val accepted = offer ?: return null
    // The loop above returns only after takeWhile saw an Ended state, and a StateFlow keeps its
    // latest value, so reading value here yields that Ended state for the cast.
    val outcome = (session.state.value as ReceiverState.Ended).outcome

    // A lost connection gets no row.
    if (outcome == InboundOutcome.ConnectionLost) return null

    // For sent transfers, result is set and outcome left null; for received ones it is the
    // reverse.
    return EndedTransfer(
        incoming = true,
        device = session.peer.deviceId,
        deviceName = nameOf(session),
        offer = accepted,
        received = outcome,
        sent = null,
    )
}
