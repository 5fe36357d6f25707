package com.solrifen.escaperope.ui.home

/** One batch of received files: the sending device, the file [names] and their [bytes]. */
data class ReceivedFiles(
    val id: String,
    val deviceName: String,
    val names: List<String>,
    val bytes: Long,
)
