/*
 * Groups the received list's callbacks and supplies a do-nothing set.
 */
package com.solrifen.escaperope.ui.home

/** Per-row and list-wide actions the received list renders. */
class ReceivedActions(
    val open: (ReceivedFiles) -> Unit,
    val share: ((ReceivedFiles) -> Unit)?,
    val remove: (ReceivedFiles) -> Unit,
    val clear: () -> Unit,
    val showInDownloads: () -> Unit = {},
) {
    companion object {
        /**
         * All five callbacks are no-ops; share gets an empty lambda, not null.
         */
        val None: ReceivedActions = ReceivedActions(open = {}, share = {}, remove = {}, clear = {})
    }
}
