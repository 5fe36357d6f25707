package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.Incoming
import com.solrifen.escaperope.core.channel.SecureChannel
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.DeclineReason
import com.solrifen.escaperope.core.protocol.message.ErrorCode
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.selects.select

/**
 * Drives the receiving side of one offer on [channel], publishing progress through [mutableState]
 * and ending early when [cancelledLocally] completes.
 */
internal class ReceiverSession(
    private val channel: SecureChannel,
    private val admission: Admission,
    private val mutableState: MutableStateFlow<ReceiverState>,
    private val decideOffer: suspend (ControlMessage.Offer, (InboundTransfer) -> Unit) -> Decision,
    private val cancelledLocally: CompletableDeferred<Unit>,
) {

    /**
     * What one phase of the conversation left behind: a value to carry on with, or the outcome
     * that ended it.
     */
    private sealed interface Step<out T> {
        class Continue<T>(val value: T) : Step<T>
        class End(val outcome: InboundOutcome) : Step<Nothing>
    }

    /**
     * The conversation with the sender once the offer is in hand. [inbox] is where the sender's
     * messages arrive.
     */
    private inner class Conversation(
        private val scope: CoroutineScope,
        private val inbox: ReceiveChannel<Incoming>,
    ) {
        // region Offer decision
        suspend fun decide(offer: ControlMessage.Offer): Step<InboundTransfer> {
            // Set before the decision starts, so observers see the offer for as long as it is
            // being decided.
            mutableState.value = ReceiverState.Deciding(offer)
            // The decision may open a transfer before it returns; keep hold of it so that
            // abandoning the decision can clean up exactly that value.
            var opened: InboundTransfer? = null
            // The callback runs inside the decision coroutine, so a transfer opened just before
            // cancellation is still recorded here for abandon() to find.
            val deciding = scope.async { decideOffer(offer) { opened = it } }

            try {
                while (true) {
                    // Racing all three sources means a local cancel or a sender message is seen
                    // while the decision is still pending, not only after it returns.
                    when (val event = select<Event> {
                        deciding.onAwait { Event.Decided(it) }
                        cancelledLocally.onAwait { Event.CancelledLocally }
                        inbox.onReceive { Event.Received(it) }
                    }) {
                        Event.CancelledLocally -> {
                            val reason = DeclineReason.Cancelled
                            // The local outcome goes to whatever the decision opened, while the
                            // sender is told Decline with reason Cancelled.
                            abandon(deciding, { opened }, InboundOutcome.Cancelled(senderHasIt = false))
                            sendTerminal(ControlMessage.Decline(reason))
                            return Step.End(InboundOutcome.Declined(reason))
                        }
                        is Event.Decided -> when (val decision = event.decision) {
                            is Decision.Accept -> return Step.Continue(decision.transfer)
                            is Decision.Decline -> {
                                sendTerminal(ControlMessage.Decline(decision.reason))
                                return Step.End(InboundOutcome.Declined(decision.reason))
                            }
                            is Decision.Failed -> {
                                sendTerminal(ControlMessage.Error(decision.code))
                                return Step.End(InboundOutcome.Failed(decision.code, senderHasIt = false))
                            }
                            // Nothing is sent on Drop, so the sender gets no answer from this
                            // phase.
                            Decision.Drop -> return Step.End(InboundOutcome.Withdrawn)
                        }
                        is Event.Received -> when (val incoming = event.incoming) {
                            // Pings only show the link is alive; the loop keeps waiting for the
                            // decision.
                            Incoming.Ping -> {}
                            is Incoming.Control -> when (val message = message(incoming)) {
                                // Pause and Resume are only accepted when senderHeld() allows them.
                                ControlMessage.Pause, ControlMessage.Resume -> if (!senderHeld(message)) {
                                    abandon(deciding, { opened }, InboundOutcome.Failed(ErrorCode.InvalidMessage, senderHasIt = false))
                                    return violation(InboundOutcome.Withdrawn)
                                }
                                // The sender cancelled or failed before any answer.
                                ControlMessage.Cancel, is ControlMessage.Error -> {
                                    val theirs = if (message is ControlMessage.Error) {
                                        InboundOutcome.Failed(message.code, senderHasIt = true)
                                    } else InboundOutcome.Cancelled(senderHasIt = true)
                                    // abandon() returning false leaves admission to record that
                                    // the sender withdrew this offer.
                                    if (!abandon(deciding, { opened }, theirs))
                                        admission.withdrawn(channel.peer, offer, theirs)
                                    return Step.End(InboundOutcome.Withdrawn)
                                }
                                else -> {
                                    abandon(deciding, { opened }, InboundOutcome.Failed(ErrorCode.InvalidMessage, senderHasIt = false))
                                    return violation(InboundOutcome.Withdrawn)
                                }
                            }
                            // Chunks have not even been promised, since no Accept has been sent.
                            is Incoming.Data -> {
                                abandon(deciding, { opened }, InboundOutcome.Failed(ErrorCode.InvalidMessage, senderHasIt = false))
                                return violation(InboundOutcome.Withdrawn)
                            }
                            // The connection ended before any answer.
                            Incoming.EndOfStream, is Incoming.ConnectionLost -> {
                                // No terminal message is sent, since the connection is already
                                // gone.
                                abandon(deciding, { opened }, InboundOutcome.ConnectionLost)
                                return Step.End(InboundOutcome.Withdrawn)
                            }
                        }
                        else -> error("unexpected $event")
                    }
                }
            } finally {
                // Never leave the decision running once this phase is over.
                deciding.cancel()
            }
        }
        // endregion
    }
}
