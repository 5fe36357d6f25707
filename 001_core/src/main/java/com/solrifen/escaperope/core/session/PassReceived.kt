/*
 * Supplies an identity suspend lambda returning the candidate and Reached pair unchanged.
 */
package com.solrifen.escaperope.core.session

import kotlin.Pair

private val TransferSender.passReceived: suspend (Pair<Candidate, TransferSender.Reached>) -> Pair<Candidate, TransferSender.Reached>
    get() = { it }
