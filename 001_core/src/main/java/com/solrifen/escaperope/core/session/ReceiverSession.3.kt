package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.Incoming
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.Parsed
import com.solrifen.escaperope.core.protocol.message.parse
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlin.time.Duration

class ReceiverSession(
    private val connection: MonitoredConnection,
    private val offerTimeout: Duration,
) {

    /**
     * Completed once to cancel locally; because a completed deferred stays completed, every later
     * select also returns at once.
     */
    private val cancelledLocally = CompletableDeferred<Unit>()

    /**
     * Step lets each phase either hand its value to the next phase or stop the conversation with a
     * final outcome.
     */
    private sealed interface Step<out T> {
        data class Continue<T>(val value: T) : Step<T>

        data class End(val outcome: InboundOutcome) : Step<Nothing>
    }

    private inner class Conversation(private val inbox: ReceiveChannel<Incoming>) {

        /**
         * Waits, bounded by [offerTimeout], for the first offer from the peer.
         * A peer ping doesn't reset the clock, so a device that connects but
         * never sends the offer still yields [InboundOutcome.NotATransfer];
         * so do a silent wind-down, a timeout and a local cancellation.
         */
        suspend fun awaitOffer(): Step<ControlMessage.Offer> {
            // The deadline is fixed once before the loop, so every iteration, including one woken
            // by a ping, waits only for what is left of the same budget.
            val deadline = connection.clock.markNow() + offerTimeout
            while (true) {
                when (
                    val incoming = select<Incoming?> {
                        // A local cancel resolves the select to null, the same as a timeout, so
                        // both end as NotATransfer without sending anything.
                        cancelledLocally.onAwait { null }
                        inbox.onReceive { it }
                        onTimeout(remaining(deadline)) { null }
                    } ?: return Step.End(InboundOutcome.NotATransfer)
                ) {
                    is Incoming.Control ->
                        when (val parsed = ControlMessage.parse(incoming.plaintext)) {
                            is Parsed.Valid ->
                                when (val message = parsed.value) {
                                    is ControlMessage.Offer ->
                                        return Step.Continue(message)
                                    // A cancel or error from the peer ends quietly: no violation
                                    // is reported, because the peer itself chose to stop.
                                    ControlMessage.Cancel,
                                    is ControlMessage.Error,
                                    -> return Step.End(InboundOutcome.NotATransfer)
                                    // Any other message before the offer
                                    else -> return violation(InboundOutcome.NotATransfer)
                                }
                            is Parsed.Declined -> {
                                // The decline is sent to the peer before ending, so the peer
                                // learns the reason rather than seeing the connection simply drop.
                                sendTerminal(ControlMessage.Decline(parsed.reason))
                                return Step.End(InboundOutcome.Declined(parsed.reason))
                            }
                            is Parsed.Fatal -> return violation(InboundOutcome.NotATransfer)
                        }
                    Incoming.EndOfStream, is Incoming.ConnectionLost ->
                        return Step.End(InboundOutcome.NotATransfer)
                    Incoming.Ping -> Unit // keepalive — the deadline keeps running
                    is Incoming.Data -> return violation(InboundOutcome.NotATransfer)
                }
            }
        }
    }
}
