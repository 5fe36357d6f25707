/*
 * Exposes the host's share call as a callback taking received files.
 */
package com.solrifen.escaperope.ui.home

internal class ShareReceived(private val host: HomeHost<*>) : (ReceivedFiles) -> Unit {
    override fun invoke(files: ReceivedFiles) = host.share(files)
}
