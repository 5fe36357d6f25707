package com.solrifen.escaperope.ui.components

/**
 * Lets sheet content close the sheet that hosts it, without threading a dismiss callback through every
 * intermediate composable.
 *
 * [close] closes the hosting sheet, optionally running [then] as part of closing.
 */
fun interface SheetCloser {
    /**
     * The fun-interface's single abstract method; a lambda passed as SheetCloser implements this
     * overload.
     */
    fun close(then: (() -> Unit)?)
    /**
     * Convenience overload so callers can write close() without naming the default, forwarding
     * null.
     */
    fun close() = close(null)
}
