package com.solrifen.escaperope.shared.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps a list-flow to whether it has anything in it. */
public class NonEmptyFlow(private val source: Flow<List<*>>) : Flow<Boolean> {
    /**
     * Emits one Boolean per source list, repeats included, so collectors may see the same value
     * several times in a row.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { collector.emit(it.isNotEmpty()) }
    }
}
