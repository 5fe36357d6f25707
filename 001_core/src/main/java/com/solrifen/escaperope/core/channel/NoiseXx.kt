package com.solrifen.escaperope.core.channel

import com.solrifen.escaperope.core.crypto.CryptoProvider

/**
 * The Noise XX handshake (`Noise_XX_25519_AESGCM_SHA256`) over a [SymmetricState]:
 *
 * ```
 * -> e
 * <- e, ee, s, es
 * -> s, se
 * ```
 *
 * The initiator calls writeMessage1, readMessage2, writeMessage3; the responder readMessage1,
 * writeMessage2, readMessage3. Messages 2 and 3 carry an encrypted payload; then [split] gives the
 * transport keys. A degenerate DH value aborts with [HandshakeFailure.DegenerateKey], a message that does
 * not authenticate with [HandshakeFailure.DecryptionFailed].
 */
internal class NoiseXx(
    private val crypto: CryptoProvider,
    private val staticPrivate: ByteArray,
    private val staticPublic: ByteArray,
    private val ephemeralPrivate: ByteArray,
    prologue: ByteArray,
) {
    /**
     * The prologue is hashed in first, so both sides must pass the same prologue or message 2 will
     * not authenticate.
     */
    private val state = SymmetricState(crypto, prologue)
    private val ephemeralPublic = crypto.x25519PublicKey(ephemeralPrivate)
    /**
     * Set by readMessage1 or readMessage2; calling writeMessage2 or writeMessage3 before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var remoteEphemeral: ByteArray

    /** The peer's static key, known after message 2 (initiator) or message 3 (responder). */
    lateinit var remoteStatic: ByteArray
        private set

    fun writeMessage1(): ByteArray {
        state.mixHash(ephemeralPublic)
        // No key has been mixed yet, so under Noise the empty payload passes through unencrypted
        // and message 1 is just the 32-byte ephemeral key.
        return ephemeralPublic + state.encryptAndHash(EMPTY)
    }

    fun readMessage1(message: ByteArray) {
        // Only a 32-byte floor is enforced; any further bytes go to decryptAndHash as the payload.
        if (message.size < KEY) throw HandshakeAbort(HandshakeFailure.Malformed)
        remoteEphemeral = message.copyOfRange(0, KEY)
        state.mixHash(remoteEphemeral)
        state.decryptAndHash(message.copyOfRange(KEY, message.size))
    }

    fun writeMessage2(payload: ByteArray): ByteArray {
        state.mixHash(ephemeralPublic)
        // The order follows the pattern: ee, then s encrypted under it, then es. Swapping steps
        // derives keys the initiator does not.
        state.mixKey(dh(ephemeralPrivate, remoteEphemeral))
        val encryptedStatic = state.encryptAndHash(staticPublic)
        state.mixKey(dh(staticPrivate, remoteEphemeral))
        return ephemeralPublic + encryptedStatic + state.encryptAndHash(payload)
    }

    /** Returns the responder's payload. */
    fun readMessage2(message: ByteArray): ByteArray {
        // At least 32 + 48 + 16 = 96 bytes: the ephemeral key, the encrypted static key, and the
        // tag of an empty payload.
        if (message.size < KEY + ENCRYPTED_KEY + TAG) throw HandshakeAbort(HandshakeFailure.Malformed)
        remoteEphemeral = message.copyOfRange(0, KEY)
        state.mixHash(remoteEphemeral)
        state.mixKey(dh(ephemeralPrivate, remoteEphemeral))
        remoteStatic = state.decryptAndHash(message.copyOfRange(KEY, KEY + ENCRYPTED_KEY))
        // es from the initiator side: its ephemeral with the responder's static, matching
        // dh(staticPrivate, remoteEphemeral) in writeMessage2.
        state.mixKey(dh(ephemeralPrivate, remoteStatic))
        return state.decryptAndHash(message.copyOfRange(KEY + ENCRYPTED_KEY, message.size))
    }

    fun writeMessage3(payload: ByteArray): ByteArray {
        val encryptedStatic = state.encryptAndHash(staticPublic)
        // se: this static with the responder's ephemeral, matching dh(ephemeralPrivate,
        // remoteStatic) in readMessage3.
        state.mixKey(dh(staticPrivate, remoteEphemeral))
        return encryptedStatic + state.encryptAndHash(payload)
    }

    /** Returns the initiator's payload. */
    fun readMessage3(message: ByteArray): ByteArray {
        // At least 48 + 16 = 64 bytes: the encrypted static key and an empty payload's tag.
        if (message.size < ENCRYPTED_KEY + TAG) throw HandshakeAbort(HandshakeFailure.Malformed)
        remoteStatic = state.decryptAndHash(message.copyOfRange(0, ENCRYPTED_KEY))
        state.mixKey(dh(ephemeralPrivate, remoteStatic))
        return state.decryptAndHash(message.copyOfRange(ENCRYPTED_KEY, message.size))
    }

    /** The transport keys: initiator-to-responder first, bound to the final handshake hash. */
    fun split(): TransportKeys {
        val (initiatorToResponder, responderToInitiator) = state.split()
        // Copied so the returned hash does not share the state's array.
        return TransportKeys(state.handshakeHash.copyOf(), initiatorToResponder, responderToInitiator)
    }

    /** Erases the handshake's own secrets; the static key belongs to the identity and stays. */
    fun erase() {
        state.erase()
        // This zeroes the array passed in, so that array must not be used again by the caller.
        ephemeralPrivate.fill(0)
    }

    private fun dh(privateKey: ByteArray, publicKey: ByteArray): ByteArray =
        crypto.x25519(privateKey, publicKey) ?: throw HandshakeAbort(HandshakeFailure.DegenerateKey)

    companion object {
        private const val KEY = 32
        private const val TAG = 16
        // 48: a 32-byte key plus its 16-byte tag.
        private const val ENCRYPTED_KEY = KEY + TAG
        private val EMPTY = ByteArray(0)

        fun initiator(crypto: CryptoProvider, identity: DeviceIdentity, prologue: ByteArray): NoiseXx =
            withFreshEphemeral(crypto, identity, prologue)

        fun responder(crypto: CryptoProvider, identity: DeviceIdentity, prologue: ByteArray): NoiseXx =
            withFreshEphemeral(crypto, identity, prologue)

        // Both roles build the same object; only the order of calls decides the role. Each
        // handshake gets a fresh 32-byte ephemeral.
        private fun withFreshEphemeral(crypto: CryptoProvider, identity: DeviceIdentity, prologue: ByteArray) =
            NoiseXx(crypto, identity.privateKey, identity.publicKeyBytes, crypto.randomBytes(KEY), prologue)
    }
}
