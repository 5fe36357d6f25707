package com.solrifen.escaperope.shared.app

import com.solrifen.escaperope.core.protocol.message.ControlMessage

/**
 * A file move going on right now, as a screen needs to describe it: who is on the other
 * end, which way the file is moving, where it stands, and what the person can do about it.
 *
 * [cancel], [pause] and [resume] drive the transfer this describes.
 */
public class ActiveTransfer internal constructor(
    public val id: String,
    public val incoming: Boolean,
    public val deviceName: String,
    public val offer: ControlMessage.Offer,
    public val status: Status,
    private val hold: (Boolean) -> Unit = {},
    private val stop: () -> Unit,
) {
    /** Stops the move. */
    public fun cancel(): Unit = stop()

    /** Holds the move until [resume] is called. */
    public fun pause(): Unit = hold(true)

    /** Lets a held move carry on. */
    public fun resume(): Unit = hold(false)

    /** Where the move stands. */
    public sealed interface Status {
        /** The move is being set up. */
        public data object Connecting : Status

        /** Waiting on the other end before any bytes have moved. */
        public data object Waiting : Status

        /** Waiting on a confirmation before the move can go ahead. */
        public data object Confirming : Status

        /** Waiting for an answer from the other end. */
        public data object AwaitingAnswer : Status

        /** Bytes moved so far out of the total. */
        public data class Moving(
            public val bytes: Long,
            public val total: Long,
        ) : Status

        /** All bytes are across; the move is being wrapped up. */
        public data object Finishing : Status

        /**
         * A held move: which end asked for the pause (possibly both), and how far it had got.
         */
        public data class Paused(
            public val byMe: Boolean,
            public val byPeer: Boolean,
            public val bytes: Long,
            public val total: Long,
        ) : Status
    }
}
