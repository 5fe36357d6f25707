/*
 * Exposes the host's removeReceived call as a callback taking received files.
 */
package com.solrifen.escaperope.ui.home

internal class RemoveReceived(private val host: HomeHost<*>) : (ReceivedFiles) -> Unit {
    override fun invoke(files: ReceivedFiles) = host.removeReceived(files)
}
