/*
 * Returns false for every Holding; the argument is never read.
 */
package com.solrifen.escaperope.core.session

internal fun wokeHolding(ignored: Holding): Boolean = false
