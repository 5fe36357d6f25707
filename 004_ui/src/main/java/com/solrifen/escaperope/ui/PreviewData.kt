/*
 * Builds one fixed set of sample devices, offers, active transfers, received-file groups, history
 * entries and waiting transfers for UI previews. Each identifier comes from a short seed run
 * through the protocol parsers, so the same seed always yields the same id. The two nearby devices
 * are reused by id and name in the history, and the file offer backs both an active transfer and
 * every waiting transfer. All callbacks default to no-ops, and history times are offsets from NOW.
 */
package com.solrifen.escaperope.ui

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.message.OfferItem
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.core.session.Paused
import com.solrifen.escaperope.shared.app.ActiveTransfer
import com.solrifen.escaperope.shared.app.NearbyDevice
import com.solrifen.escaperope.shared.app.WaitingTransfer
import com.solrifen.escaperope.shared.history.Direction
import com.solrifen.escaperope.shared.history.HistoryEntry
import com.solrifen.escaperope.shared.history.HistoryItem
import com.solrifen.escaperope.shared.history.HistoryOutcome
import com.solrifen.escaperope.shared.trust.DevicePresentation
import com.solrifen.escaperope.ui.home.ReceivedFiles

/**
 * Fixed, representative sample data for previews.
 */
object PreviewData {
    /**
     * A two-character seed becomes a 32-character string before parsing; `!!` makes a seed the
     * parser rejects throw when the object first loads.
     */
    private fun deviceId(seed: String) = DeviceId.parse(seed.repeat(16))!!
    /**
     * Same seeding as deviceId, but parsed as a TransferId, so the history and offers each get a
     * distinct but repeatable id.
     */
    private fun transferId(seed: String) = TransferId.parse(seed.repeat(16))!!

    /**
     * The fingerprint is taken from the same id as the device, so the two always agree; its four
     * flags are the exact opposite of the stranger's, giving two contrasting presentations.
     */
    val mac = NearbyDevice(
        id = deviceId("3c"), platform = "macos",
        shown = DevicePresentation(
            "Sam's MacBook Pro", deviceId("3c").shortFingerprint,
            true, true, false, false,
        ),
    )
    val stranger = NearbyDevice(
        id = deviceId("9e"), platform = "android",
        shown = DevicePresentation(
            "Pixel 10", deviceId("9e").shortFingerprint,
            false, false, true, true,
        ),
    )

    /**
     * Lists the Mac first, then the stranger.
     */
    val nearby = listOf(mac, stranger)

    /**
     * The two file sizes add up to 50_400_000 bytes, the same total used by the moving transfer
     * and by waiting(), so progress figures stay consistent.
     */
    val fileOffer = ControlMessage.Offer(
        transferId = transferId("a1"),
        items = listOf(
            OfferItem(ItemKind.File, 48_300_000, "holiday video.mp4"),
            OfferItem(ItemKind.File, 2_100_000, "IMG_2041.jpg"),
        ),
    )

    /**
     * A text item has a size but no name, unlike the file items.
     */
    val textOffer = ControlMessage.Offer(
        transferId = transferId("b2"),
        items = listOf(OfferItem(ItemKind.Text, 120)),
    )

    /**
     * One incoming file transfer part-way through, with 21_000_000 of 50_400_000 bytes (about
     * 42%), and one outgoing text transfer still awaiting an answer. Both stop actions do nothing.
     */
    val transfers = listOf(
        ActiveTransfer(
            id = "in:1", incoming = true, deviceName = "Sam's MacBook Pro", offer = fileOffer,
            status = ActiveTransfer.Status.Moving(21_000_000, 50_400_000), stop = {},
        ),
        ActiveTransfer(
            id = "out:2", incoming = false, deviceName = "Pixel 10", offer = textOffer,
            status = ActiveTransfer.Status.AwaitingAnswer, stop = {},
        ),
    )

    // Groups of received files.
    val received = listOf(
        ReceivedFiles("r2", "Sam's MacBook Pro", listOf("Lisbon.jpg", "Beach.png"), 27_000),
        ReceivedFiles("r1", "Pixel 10", listOf("Tickets.pdf"), 400_000),
    )

    // A fixed instant so the dated history reads deterministically.
    const val NOW = 1_795_000_030_000L

    // Past transfers: one Completed send, one Completed receive and one Declined send
    // with two items.
    val history = listOf(
        HistoryEntry(
            direction = Direction.Sent, device = mac.id,
            transferId = transferId("c3"), deviceName = "Sam's MacBook Pro",
            items = listOf(HistoryItem(isText = false, name = "report.pdf", size = 812_000)),
            outcome = HistoryOutcome.Completed,
            at = NOW - 30_000L,
        ),
        HistoryEntry(
            direction = Direction.Received, device = mac.id,
            transferId = transferId("d4"), deviceName = "Sam's MacBook Pro",
            items = listOf(HistoryItem(isText = true, name = null, size = 64)),
            outcome = HistoryOutcome.Completed,
            at = NOW - 10_030_000L,
        ),
        HistoryEntry(
            direction = Direction.Sent, device = stranger.id,
            transferId = transferId("e5"), deviceName = "Pixel 10", items = listOf(
                HistoryItem(isText = false, name = "a.zip", size = 9_000_000),
                HistoryItem(isText = false, name = "b.zip", size = 1_000),
            ),
            outcome = HistoryOutcome.Declined,
            at = NOW - 100_030_000L,
        ),
    )

    // A parked transfer from the Mac; varying `paused` gives the different card states.
    fun waiting(id: String, paused: Paused? = null, onHold: (Boolean) -> Unit = {}, onCancel: () -> Unit = {}) =
        WaitingTransfer(
            id = id, sender = mac.id, deviceName = "Sam's MacBook Pro",
            offer = fileOffer, heldBytes = 21_000_000, totalBytes = 50_400_000,
            since = NOW - 60_000L, paused = paused, hold = onHold, stop = onCancel,
        )
}
