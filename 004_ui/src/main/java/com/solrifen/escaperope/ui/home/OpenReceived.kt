/*
 * Exposes the host's open call as a callback taking received files.
 */
package com.solrifen.escaperope.ui.home

internal class OpenReceived(private val host: HomeHost<*>) : (ReceivedFiles) -> Unit {
    override fun invoke(files: ReceivedFiles) = host.open(files)
}
