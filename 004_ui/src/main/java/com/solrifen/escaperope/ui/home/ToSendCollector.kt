/*
 * Passes each value the flow emits, with the held Compose state, on to setToSend.
 */
package com.solrifen.escaperope.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ToSendCollector(private val toSend: MutableState<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = setToSend(toSend, value)
}
