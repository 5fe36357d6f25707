package com.solrifen.escaperope.core.session

/**
 * Always false, whatever Holding value arrives.
 */
private fun wokeHolding(ignored: Holding): Boolean = false
