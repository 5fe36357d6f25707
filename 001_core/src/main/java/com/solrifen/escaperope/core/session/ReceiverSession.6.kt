package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.Incoming
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.ErrorCode
import com.solrifen.escaperope.core.protocol.message.HeldItem
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Receives one transfer.
 *
 * One loop waits for a local cancel, a failed store, the finish of storing,
 * the user's wishes and incoming frames, so everything the peer may send
 * meets a known place.
 */
class ReceiverSession(
    private val connection: MonitoredConnection,
    private val cancelledLocally: CompletableDeferred<Unit>,
) {

    /**
     * One transfer on this connection. It owns the inbox of incoming frames.
     */
    inner class Conversation(
        private val inbox: ReceiveChannel<Incoming>,
        var lastStore: Job,
        val storeFailed: CompletableDeferred<ErrorCode>,
    ) {

        // Whether this side paused the transfer and whether the sender holds it.
        private var pausedHere = false
        /**
         * While the sender holds, any Item, ItemDone or data frame counts as a protocol violation.
         */
        private var senderHolds = false

        suspend fun receive(
            offer: ControlMessage.Offer,
            transfer: InboundTransfer,
            wishes: ReceiveChannel<Boolean>,
        ): InboundOutcome {
            // If the user paused before accepting, that hold is handled first.
            if (wishes.receive()) heldBeforeAccept(transfer, wishes)?.let { return it }

            // What earlier attempts already hold: partial offsets, finished
            // items and the bytes in total.
            val held = transfer.held()
            val heldOffsets = held.filterIsInstance<HeldItem.Partial>().associate { it.index to it.offset }
            // Indexed by offer position. An item is true once its bytes are all received, even
            // before storing finishes.
            val committed = BooleanArray(offer.items.size)
            held.filterIsInstance<HeldItem.Done>().forEach { committed[it.index] = true }
            val receivedBytes = Ref.LongRef().apply {
                // Example: a finished item of 100 bytes and a partial one held up to 40 start the
                // count at 140.
                element = held.sumOf { when (it) {
                    is HeldItem.Done -> offer.items[it.index].size
                    is HeldItem.Partial -> it.offset
                } }
            }
            // Published before storing so the UI shows the held progress straight away.
            receivePublish(offer, committed, receivedBytes)

            // Storing what was held earlier must finish within the progress
            // timeout.
            withTimeoutOrNull(PROGRESS_TIMEOUT) { storeHeld(held) }
                ?: return InboundOutcome.ConnectionLost
            // Applied after the held data is stored, so the sender's state reaches the transfer
            // before any new frame.
            transfer.pausedBySender(senderHolds)

            // -1 means no item is open. Remaining is meaningful only while one is.
            var current = -1
            var remaining = 0L
            // The deadline waits for the next progress. The first one also
            // allows for hashing the partly held bytes; a PING does not
            // renew it.
            var deadline = connection.clock.markNow() +
                PROGRESS_TIMEOUT +
                hashingAllowance(heldOffsets.values.sum())
            while (true) {
                val complete = committed.all { it }
                val senderMayWork = !pausedHere && !senderHolds
                when (val event = select<Event> {
                    cancelledLocally.onAwait { Event.CancelledLocally }
                    storeFailed.onAwait { Event.StoreFailed(it) }
                    // The last store is joined only once every item is committed. Before that, its
                    // finish says nothing about the whole transfer.
                    if (complete) lastStore.onJoin { Event.EverythingStored }
                    wishes.onReceive { Event.Wished(it) }
                    inbox.onReceive { Event.Received(it) }
                    // A pause here or at the sender can stop all frames.
                    // That is an agreed standstill, and therefore it may not
                    // turn into a connection-lost error.
                    if (!complete && senderMayWork) {
                        onTimeout(deadline.remaining()) {
                            Event.NoProgress
                        }
                    }
                }) {
                    Event.CancelledLocally -> {
                        sendTerminal(ControlMessage.Cancel)
                        return InboundOutcome.Cancelled(byPeer = false)
                    }
                    is Event.StoreFailed -> return fail(event.code)
                    // Done only after the last store; a failed store still
                    // wins.
                    Event.EverythingStored -> {
                        // Both events can be ready in the same round, so a failed store is checked
                        // again before Complete is sent.
                        if (storeFailed.isCompleted) return fail(storeFailed.await())
                        sendTerminal(ControlMessage.Complete)
                        return InboundOutcome.Completed
                    }
                    is Event.Wished ->
                        if (event.paused != pausedHere) {
                            // A failed pause or resume message ends the transfer as a lost
                            // connection.
                            if (!hold(event.paused)) return InboundOutcome.ConnectionLost
                            // Show the new pause state.
                            receivePublish(offer, committed, receivedBytes)
                        }
                    Event.NoProgress -> return InboundOutcome.ConnectionLost
                    is Event.Received -> when (val incoming = event.incoming) {
                        // Skipping the deadline renewal keeps a sender that only sends PINGs from
                        // holding the transfer open for ever.
                        Incoming.Ping -> continue
                        Incoming.EndOfStream, is Incoming.ConnectionLost -> return InboundOutcome.ConnectionLost
                        is Incoming.Control -> when (val message = incoming.message()) {
                            ControlMessage.Cancel -> return InboundOutcome.Cancelled(byPeer = true)
                            is ControlMessage.Error -> return InboundOutcome.Failed(message.code, byPeer = true)
                            ControlMessage.Pause, ControlMessage.Resume -> {
                                // A Pause or Resume that does not change the sender's hold state
                                // is rejected as a violation.
                                if (!senderHeld(message)) return violation()
                                transfer.pausedBySender(senderHolds)
                                // The status change is visible in the UI even
                                // without further progress.
                                receivePublish(offer, committed, receivedBytes)
                            }
                            is ControlMessage.Item -> {
                                // The first uncommitted index is the only item the sender may
                                // start next.
                                val expected = committed.indexOfFirst { !it }
                                // An item starts from zero or exactly where
                                // the held part ends.
                                val heldOffset = heldOffsets[message.index] ?: 0L
                                // Only one item may be open at a time (current >= 0 means one is),
                                // and items must arrive in offer order, skipping those already
                                // committed.
                                if (current >= 0 || message.index != expected ||
                                    (message.offset != 0L && message.offset != heldOffset) || senderHolds
                                ) return violation()
                                transfer.begin(message.index, message.offset)
                                // Starting over from zero drops the held bytes
                                // from the count.
                                receivedBytes.element += message.offset - heldOffset
                                current = message.index
                                // Example: for an item of 100 bytes resumed at offset 40, 60 bytes
                                // are still due before ItemDone is allowed.
                                remaining = offer.items[current].size - message.offset
                                receivePublish(offer, committed, receivedBytes)
                            }
                            is ControlMessage.ItemDone -> {
                                // ItemDone must close the open item, and only after exactly all of
                                // its bytes have arrived.
                                if (message.index != current || remaining != 0L || senderHolds) return violation()
                                committed[current] = true
                                // Storing follows the earlier items; the loop
                                // goes on meanwhile.
                                storeAfterEarlierOnes(transfer, current)
                                current = -1
                                receivePublish(offer, committed, receivedBytes)
                            }
                            else -> return violation()
                        }
                        is Incoming.Data -> {
                            val body = incoming.bytes
                            // Data is accepted only inside an open item, and never past its
                            // declared size, so remaining cannot go negative.
                            if (current < 0 || body.size > remaining || senderHolds) return violation()
                            transfer.append(body)
                            remaining -= body.size
                            receivedBytes.element += body.size
                            receivePublish(offer, committed, receivedBytes)
                        }
                    }
                    else -> error("unexpected $event")
                }
                // Every event except a PING renews the deadline, because a PING jumps straight to
                // the next round with continue. User wishes and pause changes renew it too.
                deadline = connection.clock.markNow() + PROGRESS_TIMEOUT
            }
        }

    }
}
