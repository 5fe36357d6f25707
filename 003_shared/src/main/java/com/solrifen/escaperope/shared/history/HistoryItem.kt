package com.solrifen.escaperope.shared.history

/**
 * One item of a transfer, either text or a file, kept by name and size only - not its content.
 */
data class HistoryItem(val isText: Boolean, val name: String?, val size: Long)
