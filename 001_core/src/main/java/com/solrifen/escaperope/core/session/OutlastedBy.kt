/*
 * Builds a predicate true once a Holding's since differs from the given mark, null included.
 */
package com.solrifen.escaperope.core.session

import kotlin.time.ComparableTimeMark

internal fun TransferSender.outlastedBy(since: ComparableTimeMark): suspend (Holding) -> Boolean =
    { it.since != since }
