/*
 * Models receiving as off, listening on a port with or without advertising, or unable to listen.
 */
package com.solrifen.escaperope.shared.receiving

/** Current state of receiving. */
sealed interface ReceivingState {
    data object Off : ReceivingState

    data class On(val port: Int, val advertised: Boolean) : ReceivingState

    data object CannotListen : ReceivingState
}
