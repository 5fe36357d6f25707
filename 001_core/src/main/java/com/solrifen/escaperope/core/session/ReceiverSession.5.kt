package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.Incoming
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

class ReceiverSession {
    /**
     * Completed once the session is cancelled locally. A held transfer selects on this
     * against the wire, so the cancel is noticed while nothing else arrives.
     */
    private val cancelledLocally = CompletableDeferred<Unit>()

    /**
     * One open receive: the scope it runs in and the inbox of the connection.
     */
    private inner class Conversation(
        private val scope: CoroutineScope,
        private val inbox: ReceiveChannel<Incoming>,
    ) {
        /**
         * Whether the sender has asked us to hold. Handed to the transfer whenever the
         * held state is reported to it.
         */
        private var senderHolds = false

        /**
         * Stops the pending decision and, if a transfer was already opened, finishes it
         * with [outcome] regardless of cancellation. Returns whether there was one.
         */
        suspend fun abandon(
            deciding: Deferred<out Decision>,
            opened: () -> InboundTransfer?,
            outcome: InboundOutcome,
        ): Boolean {
            // Waits for the decision to stop fully, so no transfer can be opened after the check
            // below.
            deciding.cancelAndJoin()

            val transfer = opened() ?: return false
            // Runs even if the caller is being cancelled, so an opened transfer always gets its
            // outcome.
            withContext(NonCancellable) { transfer.finish(outcome) }
            return true
        }

        /**
         * Runs until the transfer completes, fails, is cancelled, or the connection dies.
         * The consumer's pause wishes are fed in alongside and stopped when it returns.
         */
        suspend fun receive(offer: ControlMessage.Offer, transfer: InboundTransfer): InboundOutcome {
            // Conflated, so only the consumer's latest pause wish is kept; an older wish not yet
            // read is dropped when a newer one arrives.
            val wishes = scope.produce(capacity = Channel.CONFLATED) {
                transfer.wishes.collect { send(it) }
            }
            try {
                return receive(offer, transfer, wishes)
            } finally {
                // Stops the collector of transfer.wishes once receiving ends, whichever way it
                // ends, so it does not keep running in the conversation's scope.
                wishes.cancel()
            }
        }

        /**
         * Holds the stream until the consumer asks to resume. Returns `null` once it is
         * resumed, or the outcome when the transfer ends while held.
         */
        suspend fun heldBeforeAccept(
            transfer: InboundTransfer,
            wishes: ReceiveChannel<Boolean>,
        ): InboundOutcome? {
            // If the hold cannot be sent, the connection is treated as lost before anything is
            // reported to the transfer.
            if (!hold(true)) return InboundOutcome.ConnectionLost
            transfer.pausedBySender(senderHolds)

            while (true) {
                val event = select<Event> {
                    cancelledLocally.onAwait { Event.CancelledLocally }
                    wishes.onReceive { Event.Wished(it) }
                    inbox.onReceive { Event.Received(it) }
                }

                when (event) {
                    Event.CancelledLocally -> {
                        sendTerminal(ControlMessage.Cancel)
                        return InboundOutcome.Cancelled(false)
                    }

                    is Event.Wished -> if (!event.paused) {
                        return if (hold(false)) null else InboundOutcome.ConnectionLost
                    }

                    is Event.Received -> when (val incoming = event.incoming) {
                        Incoming.Ping -> Unit

                        // The stream ending while held counts as a lost connection, not a clean
                        // finish.
                        Incoming.EndOfStream, is Incoming.ConnectionLost -> return InboundOutcome.ConnectionLost

                        is Incoming.Data -> return violation()

                        is Incoming.Control -> {
                            val message = message(incoming)
                            when {
                                // The true flag marks the cancel or error as coming from the
                                // remote side, unlike the local cancel above, which passes false.
                                message == ControlMessage.Cancel -> return InboundOutcome.Cancelled(true)
                                message is ControlMessage.Error -> return InboundOutcome.Failed(message.code, true)
                                // A hold message from the sender only updates its held state; the
                                // loop keeps waiting for the consumer to resume.
                                senderHeld(message) -> transfer.pausedBySender(senderHolds)
                                else -> return violation()
                            }
                        }
                    }

                    else -> error("unexpected $event")
                }
            }
        }
    }
}
