package com.solrifen.escaperope.core.channel

import com.solrifen.escaperope.core.protocol.DeviceId

/**
 * Why a handshake did not complete.
 */
public sealed interface HandshakeFailure {

    /**
     * The coarse category of the failure, so a caller can pick how to report it without switching over
     * every case.
     */
    public val kind: Kind

    /**
     * Kind groups the cases: the connection-lost case maps to ConnectionLost, the version case to
     * Incompatible, and every other case to Security.
     */
    public enum class Kind { Security, Incompatible, ConnectionLost }

    /** The peer's preamble was not recognised. */
    public data object BadPreamble : HandshakeFailure {
        override val kind: Kind get() = Kind.Security
    }

    /** No protocol version both peers support; [peerIsOlder] says which side to update. */
    public data class NoCommonVersion(val peerIsOlder: Boolean) : HandshakeFailure {
        override val kind: Kind get() = Kind.Incompatible
    }

    /** A handshake message was structurally invalid. */
    public data object Malformed : HandshakeFailure {
        override val kind: Kind get() = Kind.Security
    }

    /** A handshake message failed authentication. */
    public data object DecryptionFailed : HandshakeFailure {
        override val kind: Kind get() = Kind.Security
    }

    /** The peer's DH value is degenerate. */
    public data object DegenerateKey : HandshakeFailure {
        override val kind: Kind get() = Kind.Security
    }

    /**
     * The identity the host proved possession of is not the one the connection was reached by.
     *
     * @property actual The identity the host actually proved command of.
     */
    public data class IdentityMismatch(val actual: DeviceId) : HandshakeFailure {
        /**
         * This is a Security failure because the host authenticated, just as a different device
         * than the one expected.
         */
        override val kind: Kind get() = Kind.Security
    }

    /** The proven identity is this device's own: a connection reached by its own address. */
    public data object SelfConnection : HandshakeFailure {
        /**
         * Kept apart from IdentityMismatch so reaching one's own address can be reported as such
         * rather than as a foreign device.
         */
        override val kind: Kind get() = Kind.Security
    }

    /** The connection was lost during the handshake. */
    public data class ConnectionLost(val reason: Reason) : HandshakeFailure {
        override val kind: Kind get() = Kind.ConnectionLost

        /**
         * Closed, Broken and TimedOut say how the connection was lost; all share the
         * ConnectionLost kind.
         */
        public enum class Reason { Closed, Broken, TimedOut }
    }
}
