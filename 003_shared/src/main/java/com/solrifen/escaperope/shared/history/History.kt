package com.solrifen.escaperope.shared.history

/**
 * Whether the transfer did not finish: its outcome is [HistoryOutcome.Interrupted] or
 * [HistoryOutcome.Paused].
 */
fun HistoryOutcome.isUnfinished(): Boolean =
    this == HistoryOutcome.Interrupted || this == HistoryOutcome.Paused
