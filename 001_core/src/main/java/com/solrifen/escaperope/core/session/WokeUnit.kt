/*
 * Returns false for every call; the Unit argument is never read.
 */
package com.solrifen.escaperope.core.session

internal fun wokeUnit(ignored: Unit): Boolean = false
