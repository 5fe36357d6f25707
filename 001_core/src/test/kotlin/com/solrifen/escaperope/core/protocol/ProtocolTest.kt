/*
 * Checks the protocol's pure parts without network or clock. JSON control messages and
 * notification payloads must parse back equal after encoding, and malformed ones must be refused.
 * RetrySchedule must choose waits and give-ups correctly, and names and text from a peer must be
 * cleaned for display. Durations are passed in directly, so each retry case is deterministic.
 */
package com.solrifen.escaperope.core.protocol

import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.DeclineReason
import com.solrifen.escaperope.core.protocol.message.ErrorCode
import com.solrifen.escaperope.core.protocol.message.HeldItem
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.message.NotificationPayload
import com.solrifen.escaperope.core.protocol.message.OfferItem
import com.solrifen.escaperope.core.protocol.message.Parsed
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.core.protocol.message.encode
import com.solrifen.escaperope.core.protocol.message.parse
import com.solrifen.escaperope.core.protocol.text.DisplayText
import com.solrifen.escaperope.core.protocol.text.FileNames
import com.solrifen.escaperope.core.protocol.text.utf8Size
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

class ProtocolTest {
    @Test
    fun controlMessagesRoundTrip() {
        val id = TransferId.parse("0123456789abcdef0123456789abcdef")!!
        // This covers quotes inside a name and an item with optional fields left out. Each message
        // must come back equal after encode then parse.
        listOf(
            ControlMessage.Offer(id, listOf(OfferItem(ItemKind.File, 10, "a \"b\".txt", 5, "text/plain"), OfferItem(ItemKind.File, 0, "c"))),
            ControlMessage.Accept(listOf(HeldItem.Done(0), HeldItem.Partial(1, 3, "a".repeat(64)))),
            ControlMessage.Item(1, 3),
            ControlMessage.ItemDone(1),
            ControlMessage.Decline(DeclineReason.Busy),
            ControlMessage.Pause,
            ControlMessage.Error(ErrorCode.Storage, "disk full"),
        ).forEach { assertEquals(Parsed.Valid(it), ControlMessage.parse(it.encode())) }
        val note = NotificationPayload("Mail", title = "Hi", postedAt = 42)
        assertEquals(Parsed.Valid(note), NotificationPayload.parse(note.encode()))
    }

    @Test
    fun rejectedControlMessages() {
        fun parse(json: String) = ControlMessage.parse(json.encodeToByteArray())
        // A repeated key, a number with a leading zero and a repeated item index each make the
        // whole message Fatal rather than declined.
        assertIs<Parsed.Fatal>(parse("""{"type":"item","index":1,"index":2,"offset":0}"""))
        assertIs<Parsed.Fatal>(parse("""{"type":"item","index":01,"offset":0}"""))
        assertIs<Parsed.Fatal>(parse("""{"type":"accept","items":[{"index":1,"done":true},{"index":1,"done":true}]}"""))
        val offer = """{"type":"offer","transferId":"${"a".repeat(32)}","items":[{"kind":"%s","size":%d}]}"""
        // Well-formed offers that cannot be taken are Declined with a reason instead. An unknown
        // kind is Unsupported, and a text item of 1_048_577 bytes, one more than 1 MiB, is
        // TooLarge.
        assertEquals(Parsed.Declined(DeclineReason.Unsupported), parse(offer.format("video", 1)))
        assertEquals(Parsed.Declined(DeclineReason.TooLarge), parse(offer.format("text", 1_048_577)))
    }

    @Test
    fun retryDecisions() {
        val schedule = RetrySchedule()
        // Every call feeds one lost attempt into the same schedule, so the calls below depend on
        // their order.
        fun lost(grew: Boolean = false, since: Duration = 1.minutes) = schedule.afterLostAttempt(true, grew, since, 1.milliseconds)
        assertEquals(RetryDecision.Wait(1001.milliseconds), lost())
        // A lost attempt that grew gets a shorter 501 ms wait, and the waits after it start again
        // at 1001 ms.
        assertEquals(RetryDecision.Wait(501.milliseconds), lost(grew = true))
        // The expected waits double from 1001 ms and stop at 15001 ms. The eighth lost attempt in
        // a row without growth then gives up with NoProgress.
        val waits = listOf(1001, 2001, 4001, 8001, 15001, 15001, 15001).map { RetryDecision.Wait(it.milliseconds) }
        assertEquals(waits, List(7) { lost() })
        assertEquals(RetryDecision.GiveUp(GiveUpReason.NoProgress), lost())
        // A fresh schedule gives up with Expired once 60 minutes have passed, even when the
        // attempt grew.
        assertEquals(RetryDecision.GiveUp(GiveUpReason.Expired), RetrySchedule().afterLostAttempt(true, true, 60.minutes, Duration.ZERO))

        val unreached = RetrySchedule()
        // While the peer is never reached, each attempt waits 10 s, and the thirtieth gives up as
        // Unreachable.
        repeat(29) { assertEquals(RetryDecision.Wait(10.seconds), unreached.afterLostAttempt(false, false, Duration.ZERO, Duration.ZERO)) }
        assertEquals(RetryDecision.GiveUp(GiveUpReason.Unreachable), unreached.afterLostAttempt(false, false, Duration.ZERO, Duration.ZERO))

        val growing = RetrySchedule()
        // Attempts that keep growing still end: the hundredth gives up with TooManyAttempts.
        repeat(99) { assertIs<RetryDecision.Wait>(growing.afterLostAttempt(true, true, Duration.ZERO, Duration.ZERO)) }
        assertEquals(RetryDecision.GiveUp(GiveUpReason.TooManyAttempts), growing.afterLostAttempt(true, true, Duration.ZERO, Duration.ZERO))
    }

    @Test
    fun namesFromAPeerAreCleaned() {
        // A reserved device name gets a leading underscore. Path separators become underscores,
        // and zero-width and NUL characters are dropped.
        assertEquals("_CON.txt", FileNames.displayName("CON.txt"))
        assertEquals("a_b_c.txt", FileNames.displayName("a/b:c.txt"))
        assertEquals("abc", FileNames.displayName("a\u200Bb\u0000c"))
        // A name left with only dots and spaces falls back to file.
        assertEquals("file", FileNames.displayName(" .. "))
        // 150 two-byte characters plus .jpeg make 305 UTF-8 bytes. The name is cut to at most 200
        // bytes and keeps its extension.
        val long = FileNames.displayName("é".repeat(150) + ".jpeg")
        assertTrue(long.utf8Size <= 200 && long.endsWith("é.jpeg"), long)
        assertEquals("photo (2).jpg", FileNames.numbered("photo.jpg", 2))

        // This trims the ends, drops the right-to-left override, collapses the run of spaces to
        // one and removes the trailing newline.
        assertEquals("Bob's phone", DisplayText.clean("  Bob's\u202E   phone\n", 64))
        assertEquals("x".repeat(64), DisplayText.clean("x".repeat(100), 64))
        // With keepLineBreaks, CRLF becomes a single line break and the leading and trailing
        // breaks go.
        assertEquals("a\nb", DisplayText.clean("\na\r\nb\n", 64, keepLineBreaks = true))
        // A name that cleans to nothing falls back to the given default.
        assertEquals("Linux", DisplayText.deviceName("\u200B\u2060", "Linux"))
        // A fullwidth letter, a case change and a trailing (1) give the same skeleton as bob.
        assertEquals(DisplayText.nameSkeleton("bob"), DisplayText.nameSkeleton("Ｂob (1)"))
    }
}
