/*
 * Tests TrustStore over document-backed device stores. Flags set through one instance (verified,
 * accept automatically, name, blocked) must read back from a new one. Unverify and forget must be
 * stored too, and only forget reaches the callback. LayeredTrustedDeviceStore must show its own
 * records over the shared ones while changing only its own.
 */
package com.solrifen.escaperope.shared.trust

import com.solrifen.escaperope.core.crypto.platformCryptoProvider
import com.solrifen.escaperope.core.crypto.sha256
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.session.KnownDevice
import com.solrifen.escaperope.shared.storage.FileDocumentStore
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class TrustStoreTest {
    @TempDir
    lateinit var dir: Path
    private val crypto = platformCryptoProvider()

    /**
     * Makes a fresh peer: a public key from 32 random bytes, and the device id taken from the
     * SHA-256 of that key.
     */
    private fun device(): Pair<DeviceId, ByteArray> {
        val publicKey = crypto.x25519PublicKey(crypto.randomBytes(32))
        return DeviceId.fromPublicKeyDigest(crypto.sha256(publicKey)) to publicKey
    }

    @Test
    fun `verify, block and forget survive a reload`() = runTest {
        val documents = FileDocumentStore(dir)
        val forgotten = mutableListOf<DeviceId>()
        // Builds a new TrustStore on each call over the same documents; the trailing lambda
        // collects the ids it is given.
        fun trust() = TrustStore(DocumentTrustedDeviceStore(documents, crypto), { 5L }) { forgotten += it }
        val (desk, deskKey) = device()
        val (laptop, laptopKey) = device()
        // The block receives the store that apply returned, so each call works on one loaded
        // instance.
        trust().apply { load() }.run {
            remember(desk, deskKey, "Desk")
            confirmForSending(laptop, laptopKey, "Laptop")
            // Only a verified device may be accepted automatically.
            assertFalse(setAcceptAutomatically(desk, true))
            // Once markVerified succeeds, the auto-accept request that failed before now succeeds.
            assertTrue(markVerified(desk))
            assertTrue(setAcceptAutomatically(desk, true))
            assertTrue(rename(desk, "My desk"))
            // Blocking works on a device that was only confirmed for sending.
            assertTrue(setBlocked(laptop, true))
        }

        val reloaded = trust().apply { load() }
        assertEquals(KnownDevice("My desk", verified = true, acceptAutomatically = true), reloaded.find(desk))
        assertEquals(KnownDevice("Laptop", blocked = true), reloaded.find(laptop))
        // The blocked laptop is not confirmed for sending after the reload.
        assertFalse(reloaded.isConfirmedForSending(laptop))
        // present on a known device reports that device's stored verified flag.
        assertTrue(reloaded.present(desk, "ignored", "Device").isVerified)

        // Unverify also clears accept automatically: the next reload shows a KnownDevice with only
        // its name set.
        reloaded.unverify(desk)
        reloaded.forget(laptop)
        // Only forget reaches the callback; unverify does not.
        assertEquals(listOf(laptop), forgotten)
        val again = trust().apply { load() }
        assertEquals(KnownDevice("My desk"), again.find(desk))
        assertNull(again.find(laptop))
    }

    @Test
    fun `a layered store reads own records over shared ones and writes only its own`() = runTest {
        val shared = DocumentTrustedDeviceStore(FileDocumentStore(dir.resolve("shared")), crypto)
        val own = DocumentTrustedDeviceStore(FileDocumentStore(dir.resolve("own")), crypto)
        val (desk, deskKey) = device()
        val (laptop, laptopKey) = device()
        // Both devices are written to the shared store only.
        TrustStore(shared, { 1L }).apply { load() }.run {
            remember(desk, deskKey, "Desk")
            remember(laptop, laptopKey, "Laptop")
        }
        // Layered store: shared first, own second.
        val layered = TrustStore(LayeredTrustedDeviceStore(shared, own), { 2L }).apply { load() }
        layered.rename(laptop, "Travel")
        // Forgetting desk through the layer does not remove it from the shared records.
        layered.forget(desk)

        // The rename of laptop is read from the own store over the shared one; desk still shows
        // from the shared records.
        assertEquals(listOf("Desk", "Travel"), LayeredTrustedDeviceStore(shared, own).load().map { it.displayName })
        // The shared store still holds both original names.
        assertEquals(listOf("Desk", "Laptop"), shared.load().map { it.displayName })
    }
}
