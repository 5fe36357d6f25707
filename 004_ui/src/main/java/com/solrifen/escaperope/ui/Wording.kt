/*
 * Turns protocol, session and history values into wording for the user: offer descriptions, byte
 * sizes, result and outcome messages, one-line history summaries, relative times and progress
 * fractions. The @Composable functions read string resources during composition, and whatText and
 * summary load the same resources from suspend code through getString and getPluralString. The
 * problem and outcomeLabel properties return StringResource references, or null when there is
 * nothing to report, so callers can resolve them in either context. formatSize and fraction are
 * plain arithmetic and use no resources.
 */
package com.solrifen.escaperope.ui

import androidx.compose.runtime.Composable
import com.solrifen.escaperope.core.protocol.message.ControlMessage
import com.solrifen.escaperope.core.protocol.message.DeclineReason
import com.solrifen.escaperope.core.protocol.message.ErrorCode
import com.solrifen.escaperope.core.protocol.message.ItemKind
import com.solrifen.escaperope.core.protocol.text.FileNames
import com.solrifen.escaperope.core.session.InboundOutcome
import com.solrifen.escaperope.core.session.SendResult
import com.solrifen.escaperope.shared.app.ActiveTransfer
import com.solrifen.escaperope.shared.history.Direction
import com.solrifen.escaperope.shared.history.HistoryEntry
import com.solrifen.escaperope.shared.history.HistoryOutcome
import com.solrifen.escaperope.ui.resources.*
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** Whether every item in the offer is text. */
val ControlMessage.Offer.isText: Boolean
    get() = items.all { it.kind == ItemKind.Text }

/** The combined size of all items in the offer, in bytes. */
val ControlMessage.Offer.totalBytes: Long
    get() = items.sumOf { it.size }

/**
 * The text check comes first, so an offer whose items are all text gets the text wording whatever
 * their count. An empty item list also takes that branch, because all() is true when there are no
 * items.
 */
@Composable
fun ControlMessage.Offer.what(): String =
    if (isText) {
        stringResource(Res.string.offer_text)
    } else if (items.size == 1) {
        // single() cannot throw here because size is exactly one. A null name becomes an empty
        // string before FileNames.displayName sees it.
        FileNames.displayName(items.single().name.orEmpty())
    } else {
        pluralStringResource(Res.plurals.offer_files, items.size, items.size)
    }

/** [what], outside composition. */
suspend fun ControlMessage.Offer.whatText(): String =
    if (isText) {
        getString(Res.string.offer_text)
    } else if (items.size == 1) {
        // This function follows what() branch for branch, so a change to one needs the same change
        // in the other.
        FileNames.displayName(items.single().name.orEmpty())
    } else {
        getPluralString(Res.plurals.offer_files, items.size, items.size)
    }

/** The device name, or a placeholder when it is empty. */
@Composable
fun deviceNameOrUnknown(name: String): String =
    name.ifEmpty { stringResource(Res.string.device_unknown) }

/**
 * The size in the largest unit that keeps the count under 1000, with one decimal
 * below 10 and whole numbers from there on — "9.8 MB", "980 kB".
 */
fun formatSize(bytes: Long): String {
    // Values under 1000 print as whole bytes with no rounding.
    if (bytes < 1000) return "$bytes B"
    var divisor = 1000L
    var unit = 0
    // The loop tests the rounded count, so 999_600 bytes rounds to 1000 kB and moves up to MB,
    // giving "1.0 MB" rather than "1000 kB". It stops at the last unit, so very large sizes can
    // show counts of 1000 TB or more.
    while (bytes.rounded(divisor, 1) >= 1000 && unit < SIZE_UNITS.lastIndex) {
        divisor *= 1000
        unit++
    }
    // For 9_800_000 bytes the divisor is 1_000_000, and tenths is (98_000_000 + 500_000) /
    // 1_000_000 = 98, which prints as "9.8". For 980_000 bytes tenths is 9800, which is 100 or
    // more, so the whole count "980" is used instead.
    val tenths = bytes.rounded(divisor, 10)
    val number =
        if (tenths < 100) "${tenths / 10}.${tenths % 10}" else "${bytes.rounded(divisor, 1)}"
    return "$number ${SIZE_UNITS[unit]}"
}

/**
 * Adding divisor / ROUNDING_HALF before the integer division makes it round to the nearest value
 * instead of down.
 */
private const val ROUNDING_HALF = 2

/** `bytes / divisor` expressed in `places`ths of a unit, rounded to nearest. */
private fun Long.rounded(divisor: Long, places: Int): Long =
    (this * places + divisor / ROUNDING_HALF) / divisor

/**
 * The index matches the loop's unit counter: index 0 goes with a divisor of 1000, and each later
 * index with a divisor 1000 times larger.
 */
private val SIZE_UNITS = listOf("kB", "MB", "GB", "TB")

/**
 * What a decline, cancellation, or failure means, in words — or `null` when it means
 * nothing beyond the transfer moving on.
 *
 * Every reason and code is mapped explicitly, without an `else`.
 */
val SendResult.problem: StringResource?
    get() =
        when (this) {
            SendResult.Completed -> null

            is SendResult.Declined ->
                when (reason) {
                    DeclineReason.Busy -> Res.string.result_declined_busy
                    DeclineReason.TooLarge -> Res.string.result_declined_too_large
                    DeclineReason.NotAllowed -> Res.string.result_declined_not_allowed
                    DeclineReason.Unsupported -> Res.string.result_not_supported
                    // Rejected and Cancelled declines share the generic decline message.
                    // Unsupported uses the same message as SendResult.NotSupported.
                    DeclineReason.Rejected, DeclineReason.Cancelled ->
                        Res.string.result_declined
                }

            is SendResult.Cancelled ->
                if (byPeer) {
                    Res.string.result_cancelled_by_peer
                } else {
                    Res.string.result_cancelled
                }

            SendResult.NotSupported -> Res.string.result_not_supported

            is SendResult.Incompatible ->
                if (peerIsOlder) {
                    Res.string.result_incompatible_peer_older
                } else {
                    Res.string.result_incompatible_this_older
                }

            SendResult.CouldNotVerify -> Res.string.result_could_not_verify
            SendResult.CouldNotReach -> Res.string.result_could_not_reach
            SendResult.Interrupted -> Res.string.result_interrupted
            SendResult.MayHaveBeenDelivered -> Res.string.result_unconfirmed

            is SendResult.Failed ->
                when (code) {
                    ErrorCode.SourceChanged -> Res.string.result_source_changed
                    // A storage failure gets its own wording only when byPeer is true. Otherwise
                    // it falls back to the generic failure message.
                    ErrorCode.Storage ->
                        if (byPeer) {
                            Res.string.result_storage_there
                        } else {
                            Res.string.result_failed
                        }
                    ErrorCode.InvalidMessage, ErrorCode.Internal -> Res.string.result_failed
                }
        }

/** As [problem], for the receiving side of the same interaction. */
val InboundOutcome.problem: StringResource?
    get() =
        when (this) {
            // These outcomes need no message. A Declined outcome also gives null on this side.
            InboundOutcome.Completed, InboundOutcome.ConnectionLost,
            InboundOutcome.NotATransfer, InboundOutcome.Withdrawn -> null

            is InboundOutcome.Declined -> null

            is InboundOutcome.Cancelled ->
                if (byPeer) {
                    Res.string.result_cancelled_by_peer
                } else {
                    Res.string.result_cancelled
                }

            is InboundOutcome.Failed ->
                when (code) {
                    ErrorCode.SourceChanged -> Res.string.result_source_changed
                    // Only a storage failure on this side is reported as such.
                    ErrorCode.Storage ->
                        if (byPeer) {
                            Res.string.result_failed
                        } else {
                            Res.string.result_storage_here
                        }
                    ErrorCode.InvalidMessage, ErrorCode.Internal -> Res.string.result_failed
                }
        }

/** What a history entry ended as, or `null` when it completed. */
val HistoryEntry.outcomeLabel: StringResource?
    get() =
        when (outcome) {
            // Completed gives null, and summary then uses the direction and device wording
            // instead.
            HistoryOutcome.Completed -> null
            HistoryOutcome.Declined -> Res.string.outcome_declined
            HistoryOutcome.Cancelled -> Res.string.outcome_cancelled
            HistoryOutcome.Interrupted -> Res.string.outcome_interrupted
            HistoryOutcome.Paused -> Res.string.outcome_paused
            HistoryOutcome.Unconfirmed -> Res.string.outcome_unconfirmed
            HistoryOutcome.Failed -> Res.string.outcome_failed
        }

/**
 * One line for a history entry: how it ended, or else its direction and device,
 * followed by what it carried.
 */
suspend fun HistoryEntry.summary(): String {
    // The single file's name is used as stored. Unlike in what(), it does not pass through
    // FileNames.displayName.
    val what =
        if (items.all { it.isText }) {
            getString(Res.string.offer_text)
        } else if (items.size == 1) {
            items.single().name.orEmpty()
        } else {
            getPluralString(Res.plurals.offer_files, items.size, items.size)
        }
    // The outcome label is used when there is one. Otherwise deviceName is placed into the sent-to
    // or received-from string, depending on direction.
    val state =
        outcomeLabel?.let { getString(it) }
            ?: getString(
                if (direction == Direction.Sent) {
                    Res.string.recent_sent_to
                } else {
                    Res.string.recent_received_from
                },
                deviceName,
            )
    // The state and the content description are joined by a middle dot.
    return "$state \u00b7 $what"
}

/** [TimeAgo] in words. */
@Composable
fun TimeAgo.text(): String =
    when (this) {
        // Each counted case passes its count as a format argument to a plain string resource, not
        // a plural one.
        TimeAgo.JustNow -> stringResource(Res.string.time_now)
        is TimeAgo.Minutes -> stringResource(Res.string.time_minutes, count)
        is TimeAgo.Hours -> stringResource(Res.string.time_hours, count)
        is TimeAgo.Days -> stringResource(Res.string.time_days, count)
        is TimeAgo.Weeks -> stringResource(Res.string.time_weeks, count)
    }

val ActiveTransfer.Status.Moving.fraction: Float
    get() = fraction(bytes, total)

val ActiveTransfer.Status.Paused.fraction: Float
    get() = fraction(bytes, total)

/**
 * A total of zero or less gives 0 and avoids a division by zero. The result is clamped to the
 * range 0 to 1, so 750 of 1000 gives 0.75 and 1200 of 1000 gives 1.0.
 */
internal fun fraction(bytes: Long, total: Long): Float =
    if (total <= 0L) 0f else (bytes.toDouble() / total).toFloat().coerceIn(0f, 1f)
