/*
 * Exposes the host's showReceivedFiles call as a no-argument callback object.
 */
package com.solrifen.escaperope.ui.home

internal class ShowReceivedFiles(private val host: HomeHost<*>) : () -> Unit {
    override fun invoke() = host.showReceivedFiles()
}
