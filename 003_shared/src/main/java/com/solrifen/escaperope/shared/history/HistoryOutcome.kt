package com.solrifen.escaperope.shared.history

/**
 * How a transfer ended, or how it stands if it has not finished.
 */
enum class HistoryOutcome { Completed, Declined, Cancelled, Interrupted, Paused, Unconfirmed, Failed }
