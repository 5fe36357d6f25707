/*
 * Tests the order in which AcceptancePolicy applies its rules to a new offer, and how
 * InboundLedger expires and forgets records. The policy gets an in-memory directory of three known
 * devices, a prompt that records each request and returns a switchable answer, and a switchable
 * known-only flag. decline returns null to accept, or a DeclineReason. The ledger runs on
 * MemoryRecords with a clock the test moves by hand.
 */
package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.Peer
import com.solrifen.escaperope.core.crypto.platformCryptoProvider
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.DeclineReason
import com.solrifen.escaperope.core.protocol.message.Hello
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.message.OfferItem
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.shared.files.FileInboundStorage
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class AdmissionTest {
    /**
     * The DeviceId is n written as 32 zero-padded lowercase hex digits, so each n names a distinct
     * device.
     */
    private fun peer(n: Int) = Peer(DeviceId.parse("%032x".format(n))!!, ByteArray(32))

    private fun offer(n: Int) =
        ControlMessage.Offer(TransferId.parse("%032x".format(n))!!, listOf(OfferItem(ItemKind.File, 5, "a", 1)))

    private val hello = Hello("Phone", "android", "1", 16384, setOf(ItemKind.File))

    @Test
    fun acceptanceRulesApplyInOrder(): Unit = runBlocking {
        // Device 1 is blocked yet set to accept automatically, device 2 is verified and accepts
        // automatically, and device 3 is only known. Any other n is unknown.
        val known = mapOf(
            peer(1).deviceId to KnownDevice("Blocked", verified = true, blocked = true, acceptAutomatically = true),
            peer(2).deviceId to KnownDevice("Trusted", verified = true, acceptAutomatically = true),
            peer(3).deviceId to KnownDevice("Known"),
        )
        val remembered = mutableListOf<DeviceId>()
        val directory = object : DeviceDirectory {
            override suspend fun find(id: DeviceId) = known[id]
            // Only calls to remember are recorded, so the test can check which devices were
            // stored.
            override suspend fun remember(id: DeviceId, publicKey: ByteArray, name: String) { remembered += id }
            override suspend fun isNameUsedByAnother(id: DeviceId, nameSkeleton: String) = false
        }
        val asked = mutableListOf<PromptRequest>()
        var answer = true
        var knownOnly = true
        val folder = createTempDirectory()
        val storage = FileInboundStorage(folder, platformCryptoProvider(), NoDelivery)
        val policy = AcceptancePolicy(directory, storage, { asked += it; answer }, { knownOnly }, { 0 })
        suspend fun decline(peer: Int) = policy.decline(peer(peer), hello, offer(1))

        // Blocked comes first, before any automatic acceptance; unknown devices are refused while only known ones may send.
        assertEquals(DeclineReason.NotAllowed, decline(1))
        // Device 9 is unknown, so while knownOnly holds it is refused without a prompt.
        assertEquals(DeclineReason.NotAllowed, decline(9))
        // Device 2 is accepted without asking.
        assertNull(decline(2))
        assertEquals(emptyList(), asked)

        // Everyone else is asked, and a device the user accepts is remembered.
        assertNull(decline(3))
        knownOnly = false
        answer = false
        // With knownOnly off, the unknown device is asked under its Hello name, and the false
        // answer gives Rejected.
        assertEquals(DeclineReason.Rejected, decline(9))
        assertEquals(listOf(true to "Known", false to "Phone"), asked.map { it.isKnown to it.deviceName })
        // Device 2, accepted automatically, and device 9, refused, are not remembered.
        assertEquals(listOf(peer(3).deviceId), remembered)
        folder.toFile().deleteRecursively()
    }

    @Test
    fun ledgerRecordsExpireAndAreForgotten(): Unit = runBlocking {
        var now = 0L
        // The clock reads the local now, so changing it changes what expire sees.
        val ledger = InboundLedger(MemoryRecords()) { now }
        val (a, b) = peer(1).deviceId to peer(2).deviceId
        ledger.accepted(a, offer(1))
        ledger.accepted(a, offer(2))
        ledger.pauseHere(a, offer(2).transferId, paused = true)
        ledger.accepted(b, offer(1))
        // Sender b's record ends as Completed. Sender a's two records stay open, with offer 2
        // paused here.
        ledger.ended(b, offer(1), InboundOutcome.Completed)

        // Past the lifetime, only the paused record is kept; of the expired ones, the one in progress is returned.
        now = InboundLedger.LIFETIME.inWholeMilliseconds
        // All three records are past the lifetime, but the paused one stays. expire returns only
        // a's open offer 1, not b's completed one.
        assertEquals(listOf(offer(1).transferId), ledger.expire().map { it.transferId })
        assertEquals(listOf(a to offer(2).transferId), ledger.records.value.map { it.sender to it.transferId })
        // The expired record is gone, so the same offer looks new again.
        assertEquals(InboundLedger.Lookup.New, ledger.lookup(a, offer(1)))

        // Forgetting a sender returns its remaining records and removes them.
        assertEquals(listOf(offer(2).transferId), ledger.forget(a).map { it.transferId })
        assertEquals(emptyList(), ledger.records.value)
    }
}
