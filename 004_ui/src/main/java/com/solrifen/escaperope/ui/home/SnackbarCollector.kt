package com.solrifen.escaperope.ui.home

import androidx.compose.material3.SnackbarHostState

import com.solrifen.escaperope.shared.history.HistoryEntry
import com.solrifen.escaperope.shared.history.HistoryOutcome
import com.solrifen.escaperope.ui.summary

import kotlin.time.Clock

import kotlinx.coroutines.flow.FlowCollector

// Shows a snackbar for the latest run if it neither completed nor paused
// and was recorded within the last five seconds.
internal class SnackbarCollector(private val snackbar: SnackbarHostState) :
    FlowCollector<List<HistoryEntry>> {
    override suspend fun emit(value: List<HistoryEntry>) {
        // The first entry counts as the latest; an empty list shows nothing.
        val latest = value.firstOrNull() ?: return
        if (latest.outcome == HistoryOutcome.Completed ||
            latest.outcome == HistoryOutcome.Paused
        ) return
        // Shows only entries whose timestamp, in epoch milliseconds, is under 5,000 ms old, so
        // older entries replayed to a new collector stay silent.
        if (Clock.System.now().toEpochMilliseconds() - latest.at < 5_000) {
            // Suspends until the snackbar is dismissed, delaying handling of later emissions.
            snackbar.showSnackbar(latest.summary())
        }
    }
}
