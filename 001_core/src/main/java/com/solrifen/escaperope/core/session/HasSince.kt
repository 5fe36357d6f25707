/*
 * Supplies a suspend predicate that is true only when a Holding's since is non-null.
 */
package com.solrifen.escaperope.core.session

internal val TransferSender.hasSince: suspend (Holding) -> Boolean
    get() = { it.since != null }
