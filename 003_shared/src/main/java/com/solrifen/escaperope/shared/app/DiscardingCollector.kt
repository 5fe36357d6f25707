/*
 * A collector for flows of Nothing, whose emit does nothing.
 */
package com.solrifen.escaperope.shared.app

import kotlinx.coroutines.flow.FlowCollector

private object DiscardingCollector : FlowCollector<Nothing> {
    override suspend fun emit(value: Nothing) = Unit
}
