package com.solrifen.escaperope.shared.app

import kotlinx.coroutines.flow.FlowCollector

/** A no-op collector that only exists to keep the browsing flow collected. */
internal object VoidCollector : FlowCollector<Nothing> {
    /**
     * Emit can never be called because no value of type Nothing exists.
     */
    override suspend fun emit(value: Nothing) = Unit
}
