package com.solrifen.escaperope.shared.storage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Which documents could not be saved or read, by name. Each failure is also passed to
 * [reportFailure].
 */
class DocumentWrites(private val reportFailure: (Throwable) -> Unit = {}) {
    // Each set holds names whose latest attempt failed. Repeated failures list a name once.
    private val failedSaves = MutableStateFlow(emptySet<String>())
    private val failedReads = MutableStateFlow(emptySet<String>())

    /** Documents whose latest write did not reach storage. */
    val unsaved: StateFlow<Set<String>> = failedSaves.asStateFlow()

    /** Documents that existed but could not be read. */
    val unreadable: StateFlow<Set<String>> = failedReads.asStateFlow()

    /** The latest save of [name] ended with [failure], or succeeded when it is null. */
    internal fun saved(name: String, failure: Throwable?) = note(failedSaves, name, failure)

    /** The latest load of [name] ended with [failure], or succeeded when it is null. */
    internal fun read(name: String, failure: Throwable?) = note(failedReads, name, failure)

    private fun note(failed: MutableStateFlow<Set<String>>, name: String, failure: Throwable?) {
        // A success removes the name and a failure adds it. update retries, so concurrent notes
        // are not lost.
        failed.update { if (failure == null) it - name else it + name }
        // Reported after the state changes, so a handler already sees the name listed.
        failure?.let(reportFailure)
    }
}
