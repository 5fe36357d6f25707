/*
 * Copies each emitted Holding's paused flag into the sender's mutablePaused, replacing the
 * previous value.
 */
package com.solrifen.escaperope.core.session

import kotlinx.coroutines.flow.FlowCollector

internal class MirrorPausedCollector(private val sender: TransferSender) : FlowCollector<Holding> {
        override suspend fun emit(value: Holding) {
    sender.mutablePaused.value = value.paused
}
}
