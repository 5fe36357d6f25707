/*
 * Exposes the host's clearReceived call as a no-argument callback object.
 */
package com.solrifen.escaperope.ui.home

internal class ClearReceived(private val host: HomeHost<*>) : () -> Unit {
    override fun invoke() = host.clearReceived()
}
