package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.Incoming
import com.solrifen.escaperope.core.channel.Peer
import com.solrifen.escaperope.core.channel.SecureChannel
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.ErrorCode
import com.solrifen.escaperope.core.protocol.message.Hello
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class ReceiverSession(
    private val channel: SecureChannel,
    private val connection: MonitoredConnection,
    val peerHello: Hello,
    private val admission: Admission,
    /** How long to wait for the sender to offer before giving up. */
    private val offerTimeout: Duration = OFFER_TIMEOUT,
    /** Called when something unexpected goes wrong inside the session driver. */
    val onUnexpectedFailure: (Throwable) -> Unit,
) {
    /**
     * Every session starts waiting for the sender's offer.
     */
    private val _state = MutableStateFlow<ReceiverState>(ReceiverState.AwaitingOffer)
    val state: StateFlow<ReceiverState> = _state.asStateFlow()

    /** Completed when the user asks to cancel. */
    private val cancelledLocally = CompletableDeferred<Unit>()

    /**
     * Since when this receiver or its sender has been holding the conversation still, or null
     * while neither does.
     */
    @Volatile
    internal var heldSince: ComparableTimeMark? = null

    val peer: Peer get() = channel.peer

    /** Runs the receive conversation to its end, then closes the channel. */
    suspend fun run(): InboundOutcome = coroutineScope {
        val keepAlive = Liveness.launchKeepAlive(this, channel, connection)
        val reading = Inbox(this, channel)
        // The finally block runs on success, on failure and on cancellation of the scope, so the
        // keep-alive, the reader and the channel are always released once the conversation stops.
        try {
            val outcome = Conversation(this, reading).run()
            // The Ended state is published before the channel closes; if the conversation throws,
            // the state is never set to Ended.
            _state.value = ReceiverState.Ended(outcome)
            outcome
        } finally {
            keepAlive.cancel()
            reading.cancel()
            channel.close()
        }
    }

    /** Records that the local user asked to cancel. */
    fun cancel() {
        // Completing an already completed deferred returns false and has no effect, so repeated
        // calls are harmless.
        cancelledLocally.complete(Unit)
    }

    /** Closes the channel outright. */
    internal fun drop() {
        // Unlike run, this only closes the channel; the keep-alive and reader end on their own
        // when it fails under them.
        channel.close()
    }

    /**
     * Everything the receiver does with an open channel, driven by the events read into
     * [inbox].
     */
    private inner class Conversation(
        private val scope: CoroutineScope,
        private val reading: Inbox,
    ) {
        private val inbox: ReceiveChannel<Incoming> = reading.events

        /** The file currently being stored; starts out as an already completed job. */
        private var lastStore: Job = Job().apply { complete() }

        /** Set when storing the file currently being taken has failed with the given code. */
        private val storeFailed = CompletableDeferred<ErrorCode>()

        /**
         * Whether this receiver has asked the sender to hold still, and whether the sender
         * holds still on its own; [noteHeld] runs on every change to either.
         */
        private var pausedHere = false
        private var senderHolds = false

        private fun setPausedHere(value: Boolean) {
            pausedHere = value
            noteHeld()
        }

        private fun setSenderHolds(value: Boolean) {
            senderHolds = value
            noteHeld()
        }

        private fun noteHeld() {
            // Restarts the clock only when neither side held before: while either still holds, the
            // existing mark is kept, so a pause from one side followed by one from the other
            // counts from the first. Clearing needs both to be false.
            heldSince = if (pausedHere || senderHolds) {
                heldSince ?: connection.clock.markNow()
            } else null
        }

        /**
         * Takes note of a pause or resume from the sender. Returns whether it changed the
         * sender's stance.
         */
        private fun senderHeld(message: ControlMessage): Boolean = when (message) {
            ControlMessage.Pause, ControlMessage.Resume -> {
                val holds = message == ControlMessage.Pause
                // A repeated Pause or Resume from the sender leaves the stance and the held mark
                // untouched and reports no change.
                if (holds != senderHolds) {
                    setSenderHolds(holds)
                    true
                } else false
            }
            else -> false
        }

        /**
         * Asks the sender to pause or resume.
         *
         * @return false when the request could not be sent within [PROGRESS_TIMEOUT].
         */
        suspend fun hold(paused: Boolean): Boolean {
            val message = if (paused) ControlMessage.Pause else ControlMessage.Resume
            val done = withTimeoutOrNull(PROGRESS_TIMEOUT) { channel.sendMessage(message) }
            // On timeout the local pause flag stays as it was, so the held mark is not moved for a
            // request the sender may never have seen.
            if (done == null) return false
            setPausedHere(paused)
            return true
        }

    }

    companion object {
        /** A sender that does not move on within this is treated as gone. */
        val OFFER_TIMEOUT = 120.seconds

        /** The same, for each message. */
        internal val PROGRESS_TIMEOUT = 120.seconds

        /** Assumed hashing throughput, in bytes per second. */
        private const val HASHING_BYTES_PER_SECOND = 16L * 1024 * 1024
    }
}
