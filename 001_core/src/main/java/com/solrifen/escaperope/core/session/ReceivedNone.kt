/*
 * Supplies a suspend lambda that ignores its Unit input and always yields a null pair.
 */
package com.solrifen.escaperope.core.session

import kotlin.Pair

private val TransferSender.receivedNone: suspend (Unit) -> Pair<Candidate, TransferSender.Reached>?
    get() = { null }
