package com.solrifen.escaperope.core.channel

/** One result of [SecureChannel.read]. */
public sealed interface Incoming {
    /** A control record's authenticated plaintext. */
    public class Control(public val plaintext: ByteArray) : Incoming

    /** A data record's authenticated bytes. */
    public class Data(public val bytes: ByteArray) : Incoming

    /** A keepalive record. */
    public data object Ping : Incoming

    /** The peer closed its sending direction cleanly. Final. */
    public data object EndOfStream : Incoming

    /** The channel failed for [reason]. Final. */
    public data class ConnectionLost(val reason: Reason) : Incoming {
        /**
         * Once one of these is reported the channel is finished; in the tampering test a second
         * read reports the same reason again.
         */
        public enum class Reason {
            /** The connection broke, or ended inside a record. */
            Broken,

            /** A record header violated the frame rules. */
            BadHeader,

            /** No more records can be opened under this key. */
            RecordLimit,

            /** A record failed authentication. */
            FailedToOpen,
        }
    }
}
