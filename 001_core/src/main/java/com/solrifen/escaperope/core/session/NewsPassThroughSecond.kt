/*
 * Supplies a suspend lambda that accepts Unit, does nothing, and returns Unit.
 */
package com.solrifen.escaperope.core.session

internal val TransferSender.newsPassThroughSecond: suspend (Unit) -> Unit
    get() = {}
