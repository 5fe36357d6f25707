package com.solrifen.escaperope.core.channel

import com.solrifen.escaperope.core.channel.HandshakeFailure.ConnectionLost.Reason
import com.solrifen.escaperope.core.crypto.CryptoProvider
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.Preamble
import com.solrifen.escaperope.core.protocol.ProtocolLimits
import com.solrifen.escaperope.core.protocol.RecordHeader
import com.solrifen.escaperope.core.protocol.RecordType
import com.solrifen.escaperope.core.protocol.message.Hello
import com.solrifen.escaperope.core.protocol.message.Parsed
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * An encrypted, binary-message channel to a peer, built only from the outcome of a handshake
 * with [connect] or [accept].
 *
 * Above this class there are no keys. Above it there are whole, length-delimited records of bytes
 * whose boundaries are guaranteed to the caller: one write is one [read], at any payload size up
 * to what the peer announced. A record is buffered in full and authenticated before any of its
 * bytes are handed out.
 *
 * The record layer has exactly two ways to end: [Incoming.EndOfStream] for a clean close by the
 * peer, [Incoming.ConnectionLost] for every failure - tampering, truncation, a lost connection, a
 * header that violates the frame rules -, which always carries its reason. Failures are values,
 * not exceptions.
 *
 * Session keys, nonce counters, and every transport frame stay in this class. The receiving
 * direction buffers one record's bytes - at most its own announced limit - never more.
 *
 * One coroutine reads and one writes. Both final outcomes of [read] are sticky.
 *
 * Handshake secrets are erased when the handshake ends, whatever its outcome.
 *
 * @property peer The peer's identity - derived from the key authenticated in the handshake.
 * @property handshakeHash The Noise handshake hash of this channel, as a fresh copy.
 */
public class SecureChannel private constructor(
    private val connection: RawConnection,
    private val reader: ConnectionReader,
    private val sealer: RecordSealer,
    private val opener: RecordOpener,
    public val peer: Peer,
    private val handshakeHashBytes: ByteArray,
    private val ownMaxRecord: Int,
    /** What the peer announced - the payload limit of every record sent to it. */
    public val peerMaxRecord: Int,
) : AutoCloseable {

    /**
     * A fresh copy is returned each time, so callers cannot modify the stored hash.
     */
    public val handshakeHash: ByteArray
        get() = handshakeHashBytes.copyOf()

    /** Doubles as the send-chain serializer: record nonces must go out in order, so sealing
     * and writing happen inside the same lock section. */
    private val writeLock = Mutex()

    /** Only held while a read runs; a second concurrent reader fails fast instead of waiting. */
    private val readLock = Mutex()

    @Volatile private var unusable = false

    /** A control message of 2 bytes up to 256 KiB, sent as one record. */
    public suspend fun writeControl(plaintext: ByteArray) {
        require(plaintext.size in 2..ProtocolLimits.MAX_CONTROL_PLAINTEXT) { "control message size out of bounds" }
        write(RecordType.Control, plaintext, 0, plaintext.size)
    }

    /** Any length up to the peer's maxRecord - one call, one record, no limit in between. */
    public suspend fun writeData(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset) {
        // Writing the bound as offset <= size − length avoids the Int overflow that offset +
        // length could hit.
        require(offset >= 0 && length in 1..peerMaxRecord && offset <= bytes.size - length) {
            "data record out of bounds"
        }
        write(RecordType.Data, bytes, offset, length)
    }

    public suspend fun writePing(): Unit = write(RecordType.Ping, EMPTY, 0, 0)

    /**
     * Returns the next whole record. [Incoming.EndOfStream] and [Incoming.ConnectionLost] are
     * final: once seen, every later call returns them again. One coroutine reads at a time.
     */
    public suspend fun read(): Incoming {
        // tryLock fails straight away instead of suspending, so a second concurrent reader gets an
        // IllegalStateException. It does not queue up behind the first.
        check(readLock.tryLock()) { "read() is for one coroutine at a time" }
        try {
            terminal?.let { return it }
            // close() sets unusable without setting terminal. The first read after a local close
            // therefore records Broken as its sticky result.
            if (unusable) return lost(Incoming.ConnectionLost.Reason.Broken)
            return readRecord().also { if (it.isFinal()) terminal = it }
        } finally {
            readLock.unlock()
        }
    }

    private var terminal: Incoming? = null

    /** Finishes the sending direction; receiving goes on. */
    public suspend fun shutdownOutput(): Unit = writeLock.withLock {
        if (unusable) throw ConnectionLostException("channel is closed")
        // Repeated calls are allowed, and only the first one reaches the connection.
        if (!outputShutDown) { outputShutDown = true; connection.shutdownOutput() }
    }

    private var outputShutDown = false

    /** Terminates both directions - whoever is waiting in read ends via the broken-stream error. */
    override fun close() { unusable = true; connection.close() }

    // The record being read: header and body progress survive suspensions until the record is
    // complete.
    private val header = ByteArray(RecordHeader.SIZE)
    private var headerFilled = 0
    private var body: ByteArray? = null
    private var bodyFilled = 0

    private suspend fun readRecord(): Incoming {
        try {
            while (headerFilled < header.size) {
                val read = reader.readSome(header, headerFilled, header.size - headerFilled)
                // End of stream before any header byte arrives means a clean close by the peer.
                // End of stream inside a header means the record was truncated.
                if (read < 0) return if (headerFilled == 0) Incoming.EndOfStream else lost(Incoming.ConnectionLost.Reason.Broken)
                headerFilled += read
            }
        } catch (_: ConnectionLostException) { return lost(Incoming.ConnectionLost.Reason.Broken) }

        // A record body allocated before a suspension is reused, so a read that resumes continues
        // filling the same array. The header is decoded only once per record, when the body is
        // first created.
        val buffer = body ?: run {
            val parsed = RecordHeader.decode(header, ownMaxRecord)
                // The peer's freedom to choose the ciphertext length ends at the announced limit
                // - before an allocation, so that a 4-byte header cannot buy 4 GiB.
                ?: return lost(Incoming.ConnectionLost.Reason.BadHeader)
            ByteArray(parsed.ciphertextLength).also { body = it; bodyFilled = 0 }
        }

        try {
            while (bodyFilled < buffer.size) {
                val read = reader.readSome(buffer, bodyFilled, buffer.size - bodyFilled)
                if (read < 0) return lost(Incoming.ConnectionLost.Reason.Broken)
                bodyFilled += read
            }
        } catch (_: ConnectionLostException) { return lost(Incoming.ConnectionLost.Reason.Broken) }

        // Authentication happens only now, once the whole record is here.
        if (!opener.canOpen) return lost(Incoming.ConnectionLost.Reason.RecordLimit)
        val plaintext = opener.open(header, buffer) ?: return lost(Incoming.ConnectionLost.Reason.FailedToOpen)
        // The header was already decoded successfully for this record, so decoding it again cannot
        // return null. It is read again only to pick up the record type after the body has been
        // authenticated.
        val type = checkNotNull(RecordHeader.decode(header, ownMaxRecord)).type
        // The read position is reset only after a successful open. Every failure path above goes
        // through lost(), which closes the channel, so a half-read record is never resumed.
        headerFilled = 0; body = null
        return when (type) {
            RecordType.Control -> Incoming.Control(plaintext)
            RecordType.Data -> Incoming.Data(plaintext)
            RecordType.Ping -> Incoming.Ping
        }
    }

    private suspend fun write(type: RecordType, plaintext: ByteArray, offset: Int, length: Int): Unit = writeLock.withLock {
        if (unusable) throw ConnectionLostException("channel is closed")
        if (outputShutDown) throw ConnectionLostException("output is shut down")
        // At the limit, the write fails closed - silently continuing would reuse nonces.
        if (!sealer.canSeal) { close(); throw ConnectionLostException("record limit reached") }
        try {
            val (header, sealed) = sealer.seal(type, plaintext, offset = offset, length = length)
            // Header and body are written inside the same lock section, so records from concurrent
            // writers never interleave.
            connection.write(header); connection.write(sealed)
        } catch (failure: Throwable) { close(); throw failure }
    }

    private fun lost(reason: Incoming.ConnectionLost.Reason): Incoming {
        close()
        // Setting terminal here as well makes the failure sticky, even when lost() runs outside
        // read().
        return Incoming.ConnectionLost(reason).also { terminal = it }
    }

    private fun Incoming.isFinal(): Boolean = this is Incoming.EndOfStream || this is Incoming.ConnectionLost

    public companion object {
        /** Default bound for a whole handshake, on either side. */
        public val HANDSHAKE_TIMEOUT: Duration = 10.seconds

        private val EMPTY = ByteArray(0)

        /**
         * Run the handshake on the connecting side. A channel is returned only if the peer's
         * authenticated key matches [expectedPeer], when one is given.
         */
        public suspend fun connect(
            connection: RawConnection,
            crypto: CryptoProvider,
            identity: DeviceIdentity,
            hello: Hello,
            expectedPeer: String?,
            timeout: Duration = HANDSHAKE_TIMEOUT,
        ): HandshakeResult = handshake(connection, hello, timeout) { reader, ownHello, secrets ->
            val state = secrets.track(NoiseXx.initiator(crypto, identity, PROLOGUE_LABEL))
            connection.write(framed(state.writeMessage1()))
            // Message 2 carries the peer's ephemeral and encrypted static key plus its Hello.
            val peerHelloBytes = state.readMessage2(readHandshakeMessage(reader, KEY + ENCRYPTED_KEY + TAG..MAX_HANDSHAKE_MESSAGE))
            // Identity - checked against the authenticated key, not a claim.
            val peer = Peer.fromPairingPublicKey(state.remoteStatic)
            // Seeing our own static key means we reached ourselves, so the handshake is refused.
            if (peer.publicKey.contentEquals(identity.publicKeyBytes)) throw HandshakeAbort(HandshakeFailure.SelfConnection)
            // The identity is compared before message 3 is sent, so a wrong peer never receives
            // this side's Hello.
            if (expectedPeer != null && peer.id != expectedPeer) throw HandshakeAbort(HandshakeFailure.IdentityMismatch(peer.deviceId))
            connection.write(framed(state.writeMessage3(ownHello.encode())))
            val keys = state.split()
            established(connection, reader, crypto, ownHello = ownHello, peer = peer,
                peerHelloBytes = peerHelloBytes, keys = keys,
                sealKey = secrets.track(keys.senderToReceiver),
                openKey = secrets.track(keys.receiverToSender))
        }

        /** Run the handshake on the accepting side. */
        public suspend fun accept(
            connection: RawConnection,
            crypto: CryptoProvider,
            identity: DeviceIdentity,
            hello: Hello,
            timeout: Duration = HANDSHAKE_TIMEOUT,
        ): HandshakeResult = handshake(connection, hello, timeout) { reader, ownHello, secrets ->
            val state = secrets.track(NoiseXx.responder(crypto, identity, PROLOGUE_LABEL))
            // Message 1 must be exactly one 32-byte key; any other length aborts as Malformed.
            state.readMessage1(readHandshakeMessage(reader, KEY..KEY))
            connection.write(framed(state.writeMessage2(ownHello.encode())))
            // Message 3 carries the peer's encrypted static key plus its Hello.
            val peerHelloBytes = state.readMessage3(readHandshakeMessage(reader, ENCRYPTED_KEY + TAG..ENCRYPTED_KEY + MAX_HELLO + TAG))
            val peer = Peer.fromPairingPublicKey(state.remoteStatic)
            if (peer.publicKey.contentEquals(identity.publicKeyBytes)) throw HandshakeAbort(HandshakeFailure.SelfConnection)
            val keys = state.split()
            established(connection, reader, crypto, ownHello = ownHello, peer = peer,
                peerHelloBytes = peerHelloBytes, keys = keys,
                sealKey = secrets.track(keys.receiverToSender),
                openKey = secrets.track(keys.senderToReceiver))
        }

        /**
         * Handshake wiring, shared by both directions: validates the own Hello, exchanges
         * preambles, runs [run] under [timeout], and erases the handshake secrets. The connection
         * is closed unless the outcome is a channel.
         */
        private suspend fun handshake(
            connection: RawConnection, hello: Hello, timeout: Duration,
            run: suspend (ConnectionReader, Hello, HandshakeSecrets) -> HandshakeResult,
        ): HandshakeResult {
            val ownHello = try {
                // An invalid own Hello is the caller's mistake. It is reported as
                // IllegalArgumentException, after the connection is closed, and never as a
                // HandshakeResult.
                require(hello.maxRecord in ProtocolLimits.MIN_MAX_RECORD..ProtocolLimits.MAX_MAX_RECORD) { "maxRecord out of range" }
                require(hello.platform.encodeToByteArray().size <= ProtocolLimits.MAX_PLATFORM_BYTES) { "platform too long" }
                require(hello.app.encodeToByteArray().size <= ProtocolLimits.MAX_APP_VERSION_BYTES) { "app version too long" }
                // The Hello is fitted to MAX_HELLO = 1024 − 32 − 48 − 16 = 928 bytes, so that
                // message 2 stays within its frame.
                hello.fittedTo(MAX_HELLO)
            } catch (mistake: IllegalArgumentException) {
                connection.close()
                throw mistake
            }
            val secrets = HandshakeSecrets()
            val timedOut = CompletableDeferred<Unit>()
            var result: HandshakeResult? = null
            var succeeded = false
            try {
                coroutineScope {
                    val handshake = async {
                        val reader = ConnectionReader.bound(connection)
                        try {
                            connection.write(Preamble.current.encode())
                            requireCommonVersion(readPreamble(reader))
                            run(reader, ownHello, secrets)
                        } catch (abort: HandshakeAbort) {
                            HandshakeResult.Failed(abort.failure)
                        } catch (_: ConnectionLostException) {
                            // Raised when the connection drops, including when the watchdog closes
                            // it on timeout; timedOut tells the two apart.
                            val reason = if (timedOut.isCompleted) Reason.TimedOut else Reason.Broken
                            HandshakeResult.Failed(HandshakeFailure.ConnectionLost(reason))
                        }
                    }
                    // The watchdog ends a stalled handshake by closing the connection; the outcome
                    // is then reported as timed out below.
                    val watchdog = launch { handshakeWatchdog(timeout, timedOut, connection) }
                    // Cancelling the watchdog as soon as the handshake completes stops it from
                    // closing a connection that now belongs to the channel.
                    handshake.invokeOnCompletion { watchdog.cancel() }
                    result = handshake.await()
                }
                val outcome = checkNotNull(result)
                // When the watchdog fires, it closes the connection. A handshake that still
                // returns a non-failure afterwards is reported as timed out, because its
                // connection is already gone. An outcome that is already Failed keeps its own
                // reason.
                val checked = if (outcome !is HandshakeResult.Failed && timedOut.isCompleted) {
                    HandshakeResult.Failed(HandshakeFailure.ConnectionLost(HandshakeFailure.ConnectionLost.Reason.TimedOut))
                } else {
                    outcome
                }
                succeeded = checked !is HandshakeResult.Failed
                return checked
            } finally {
                secrets.erase()
                // Only a returned channel owns the connection. Every failure and every exception
                // closes it here. Secrets are erased on every path.
                if (!succeeded) connection.close()
            }
        }

        private fun established(
            connection: RawConnection,
            reader: ConnectionReader,
            crypto: CryptoProvider,
            ownHello: Hello,
            peer: Peer,
            peerHelloBytes: ByteArray,
            keys: TransportKeys,
            sealKey: ByteArray,
            openKey: ByteArray,
        ): HandshakeResult {
            val parsed = Hello.parse(peerHelloBytes)
            val peerHello = (parsed as? Parsed.Valid)?.value
            val channel = SecureChannel(
                connection, reader,
                RecordSealer(crypto.aesGcm(sealKey)),
                RecordOpener(crypto.aesGcm(openKey)),
                peer, keys.handshakeHash,
                ownHello.maxRecord,
                peerHello?.maxRecord ?: ProtocolLimits.MIN_MAX_RECORD,
            )
            // The key arrays are zeroed once the ciphers exist. They are also tracked in
            // HandshakeSecrets, which zeroes them again in erase().
            sealKey.fill(0); openKey.fill(0)
            // An unparseable Hello still yields the channel, so the caller decides what to do with it.
            return when (peerHello) {
                // A Fatal parse result supplies its own detail. Any other non-Valid result gets a
                // generic message.
                null -> HandshakeResult.InvalidHello(channel, (parsed as? Parsed.Fatal)?.detail ?: "invalid Hello")
                else -> HandshakeResult.Established(channel, peerHello)
            }
        }

        /** The **initiator** half of the Noise XX handshake. */
        private suspend fun connectHandshake(
            crypto: CryptoProvider,
            connection: RawConnection,
            identity: DeviceIdentity,
            expectedPeer: DeviceId?,
            reader: ConnectionReader,
            ownHello: Hello,
            secrets: SecureChannel.Companion.HandshakeSecrets,
        ): HandshakeResult {
            // The preamble names the sender's protocol version; a counterparty we cannot
            // talk to is refused before Noise begins.
            val ownPreamble = Preamble.current.encode()
            // The ephemeral key is made before the Noise state so its public half can ride with the
            // preamble in one write.
            val ephemeralPrivate = secrets.track(crypto.randomBytes(KEY))

            // The preamble goes out together with the framed ephemeral public key.
            connection.write(
                ownPreamble + SecureChannel.framed(crypto.x25519PublicKey(ephemeralPrivate))
            )
            val peerPreamble = SecureChannel.readPreamble(reader)
            SecureChannel.requireCommonVersion(peerPreamble)

            // The prologue binds the label and both preambles, in initiator -> responder order.
            val noise =
                secrets.track(
                    NoiseXx(
                        crypto,
                        identity.privateKey,
                        identity.publicKeyBytes,
                        ephemeralPrivate,
                        SecureChannel.PROLOGUE_LABEL + ownPreamble + peerPreamble.encode(),
                    )
                )

            // Its public key already went out with the preamble, so this call writes nothing to the
            // connection.
            noise.writeMessage1()

            val message2 =
                SecureChannel.readHandshakeMessage(
                    reader,
                    KEY + ENCRYPTED_KEY + TAG..MAX_HANDSHAKE_MESSAGE,
                )
            val peerHello = noise.readMessage2(message2)

            val peerKey = noise.remoteStatic
            if (peerKey.contentEquals(identity.publicKeyBytes)) {
                throw HandshakeAbort(HandshakeFailure.SelfConnection)
            }
            // The identity is checked before message 3 goes out, so an unexpected peer never receives our
            // hello.
            val peerId = DeviceIdentity.deviceIdOf(crypto, peerKey)
            // A null expected peer accepts any identity except our own.
            if (expectedPeer != null && peerId != expectedPeer) {
                throw HandshakeAbort(HandshakeFailure.IdentityMismatch(actual = peerId))
            }

            connection.write(SecureChannel.framed(noise.writeMessage3(ownHello.encode())))

            val keys = noise.split()
            return SecureChannel.established(
                connection = connection,
                reader = reader,
                crypto = crypto,
                ownHello = ownHello,
                peer = Peer(publicKey = peerKey, deviceId = peerId),
                peerHelloBytes = peerHello,
                keys = keys,
                sealKey = keys.senderToReceiver,
                openKey = keys.receiverToSender,
            )
        }

        /** The **responder** half of the Noise XX handshake. */
        private suspend fun acceptHandshake(
            connection: RawConnection,
            crypto: CryptoProvider,
            identity: DeviceIdentity,
            reader: ConnectionReader,
            ownHello: Hello,
            secrets: SecureChannel.Companion.HandshakeSecrets,
        ): HandshakeResult {
            // The initiator speaks first; our own preamble goes out as the reply.
            val peerPreamble = SecureChannel.readPreamble(reader)
            // The exact bytes sent are kept so the prologue below binds what the peer actually received.
            val ownPreamble = Preamble.current.encode()
            connection.write(ownPreamble)
            // An incompatible protocol is refused here, before Noise begins.
            SecureChannel.requireCommonVersion(peerPreamble)

            // Both sides must build the same prologue in initiator-then-responder order, so the peer's
            // preamble comes first here.
            val noise =
                secrets.track(
                    NoiseXx(
                        crypto,
                        identity.privateKey,
                        identity.publicKeyBytes,
                        secrets.track(crypto.randomBytes(KEY)),
                        SecureChannel.PROLOGUE_LABEL + peerPreamble.encode() + ownPreamble,
                    )
                )

            val message1 =
                SecureChannel.readHandshakeMessage(reader, KEY..KEY)
            noise.readMessage1(message1)

            connection.write(SecureChannel.framed(noise.writeMessage2(ownHello.encode())))

            val message3 =
                SecureChannel.readHandshakeMessage(
                    reader,
                    ENCRYPTED_KEY + TAG..MAX_HANDSHAKE_MESSAGE,
                )
            val peerHello = noise.readMessage3(message3)

            val peerKey = noise.remoteStatic
            // Seeing our own static key means we reached ourselves, so the handshake is refused.
            if (peerKey.contentEquals(identity.publicKeyBytes)) {
                throw HandshakeAbort(HandshakeFailure.SelfConnection)
            }
            val keys = noise.split()
            return SecureChannel.established(
                connection = connection,
                reader = reader,
                crypto = crypto,
                ownHello = ownHello,
                peer = Peer(publicKey = peerKey, deviceId = DeviceIdentity.deviceIdOf(crypto, peerKey)),
                peerHelloBytes = peerHello,
                keys = keys,
                sealKey = keys.receiverToSender,
                openKey = keys.senderToReceiver,
            )
        }

        /**
         * Waits out the handshake timeout, then marks the handshake as timed out and
         * closes the connection so that any pending read fails.
         */
        private suspend fun handshakeWatchdog(
            timeout: Duration,
            timedOut: CompletableDeferred<Unit>,
            connection: RawConnection,
        ) {
            delay(timeout)
            // This is completed before closing, so a read that fails on the closed connection can be told
            // apart as a timeout.
            timedOut.complete(Unit)
            connection.close()
        }

        /**
         * Runs [runHandshake] while a watchdog enforces the overall [timeout], then records the settled
         * outcome in [result].
         *
         * The watchdog is cancelled in every exit path.
         */
        private suspend fun CoroutineScope.handshakeBody(
            result: Ref.ObjectRef<HandshakeResult>,
            runHandshake: suspend (ConnectionReader, Hello, HandshakeSecrets) -> HandshakeResult,
            connection: RawConnection,
            ownHello: Hello,
            secrets: HandshakeSecrets,
            timedOut: CompletableDeferred<Unit>,
            timeout: Duration,
        ) {
            // The watchdog runs concurrently so a stalled read is ended by closing the connection, which
            // surfaces below as ConnectionLostException.
            val watchdog = launch { handshakeWatchdog(timeout, timedOut, connection) }
            try {
                result.element =
                    runHandshake(ConnectionReader(connection), ownHello, secrets)
            } catch (e: HandshakeAbort) {
                // A deliberate protocol abort carries its own failure; it is recorded rather than rethrown
                // so the caller always finds a settled result.
                result.element = HandshakeResult.Failed(e.failure)
            } catch (e: ConnectionLostException) {
                // Raised when the connection drops, including when the watchdog closes it on timeout.
                val reason = if (timedOut.isCompleted) Reason.TimedOut else Reason.Broken
                // Checking timedOut distinguishes a watchdog-forced close from a genuine drop, since both
                // raise the same exception.
                result.element = HandshakeResult.Failed(HandshakeFailure.ConnectionLost(reason))
            } finally {
                // Cancelling here also covers a success or any other exception, so the watchdog never
                // closes a connection that outlived the handshake.
                watchdog.cancel()
            }
        }

        // --- The handshake's framing, bytes in -------------------------------------------------

        private const val MAX_HANDSHAKE_MESSAGE = 1024
        /** TAG is declared before ENCRYPTED_KEY, which adds it: 32 + 16 = 48. */
        private const val KEY = 32
        private const val TAG = 16
        private const val ENCRYPTED_KEY = KEY + TAG

        // The largest Hello that still fits message 2 next to the ephemeral and encrypted static key.
        private const val MAX_HELLO = MAX_HANDSHAKE_MESSAGE - KEY - ENCRYPTED_KEY - TAG

        private val PROLOGUE_LABEL = "EscapeRope".encodeToByteArray()

        /**
         * Prefixes a handshake message with its two-byte length, so that [readHandshakeMessage]
         * can reject oversized frames before allocating the byte array.
         */
        private fun framed(message: ByteArray): ByteArray {
            check(message.size <= MAX_HANDSHAKE_MESSAGE) { "handshake message exceeds its limit" }
            // The length is written as two big-endian bytes. For example, 300 becomes 0x01 0x2C.
            // The check above keeps it within 1024, well inside 16 bits.
            return byteArrayOf((message.size ushr 8).toByte(), message.size.toByte()) + message
        }

        private fun closedEarly() = HandshakeAbort(HandshakeFailure.ConnectionLost(HandshakeFailure.ConnectionLost.Reason.Closed))

        private suspend fun readPreamble(reader: ConnectionReader): Preamble {
            val bytes = ByteArray(Preamble.SIZE)
            if (!reader.readFully(bytes)) throw closedEarly()
            return Preamble.decode(bytes) ?: throw HandshakeAbort(HandshakeFailure.BadPreamble)
        }

        private fun requireCommonVersion(peer: Preamble) {
            val own = Preamble.current
            if (Preamble.selectVersion(own, peer) == null) {
                // The flag is true when the peer's newest version is older than this side's
                // oldest, meaning the peer is the one that is outdated.
                throw HandshakeAbort(HandshakeFailure.NoCommonVersion(peer.maxVersion < own.minVersion))
            }
        }

        /** Reads one length-prefixed handshake message; a length outside [allowed] is rejected before allocating. */
        private suspend fun readHandshakeMessage(reader: ConnectionReader, allowed: IntRange): ByteArray {
            val prefix = ByteArray(2)
            if (!reader.readFully(prefix)) throw closedEarly()
            // Both bytes are masked with 0xFF, so the result is an unsigned value from 0 to 65535.
            // For example, 0x01 0x2C gives 300.
            val length = ((prefix[0].toInt() and 0xFF) shl 8) or (prefix[1].toInt() and 0xFF)
            // The length is rejected before ByteArray(length) is allocated, so the peer cannot
            // force a large allocation.
            if (length > allowed.last || length < allowed.first) throw HandshakeAbort(HandshakeFailure.Malformed)
            return ByteArray(length).also { if (!reader.readFully(it)) throw closedEarly() }
        }

        /** Collects the handshake's secrets so they can all be zeroed when it ends. */
        private class HandshakeSecrets {
            private val arrays = ArrayList<ByteArray>()
            private var noise: NoiseXx? = null
            /**
             * The same array is returned, so the caller's reference and the one erased here are
             * one and the same.
             */
            fun track(secret: ByteArray): ByteArray = secret.also { arrays.add(it) }
            fun track(handshake: NoiseXx): NoiseXx = handshake.also { noise = it }

            fun erase() {
                noise?.erase()
                arrays.forEach { it.fill(0) }
            }
        }
    }
}
