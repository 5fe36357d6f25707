package com.solrifen.escaperope.desktop

import java.io.IOException
import java.lang.System.Logger.Level

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether EscapeRope starts at login, as [on] shows and [set] changes it. */
class LoginItem(private val entry: LoginEntry) {
    /**
     * Starts as false until refresh reads the entry.
     */
    private val now = MutableStateFlow(false)
    val on: StateFlow<Boolean> = now.asStateFlow()

    private val log = System.getLogger("EscapeRope")

    /** Read whether the underlying entry exists. */
    fun refresh() {
        now.value = try {
            entry.exists()
        } catch (exception: IOException) {
            // An entry that cannot be read counts as off.
            log.log(Level.WARNING, "cannot tell whether EscapeRope starts at login", exception)
            false
        }
    }

    /** Write or delete the entry, then read the result back. */
    fun set(on: Boolean) {
        try {
            // A failed write or delete is only logged; the read that follows still shows the real
            // state.
            if (on) entry.write() else entry.delete()
        } catch (exception: IOException) {
            log.log(Level.WARNING, "cannot change whether EscapeRope starts at login", exception)
        }
        // Reads back instead of trusting the request, so [on] matches what the entry actually is.
        refresh()
    }
}
