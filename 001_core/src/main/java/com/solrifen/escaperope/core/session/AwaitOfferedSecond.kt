/*
 * Passes awaitNew a Set copy of offered, so later edits to offered don't reach the call.
 */
package com.solrifen.escaperope.core.session

internal suspend fun TransferSender.awaitOfferedSecond(offered: LinkedHashSet<Candidate>) =
    connector.awaitNew(offered.toSet())
