package com.solrifen.escaperope.desktop

import java.io.IOException

/** The place on this computer that makes EscapeRope start at login. */
interface LoginEntry {
    /**
     * Implementations may throw IOException here as well, which LoginItem reads as off.
     */
    fun exists(): Boolean

    @Throws(IOException::class)
    fun write()

    @Throws(IOException::class)
    fun delete()
}
