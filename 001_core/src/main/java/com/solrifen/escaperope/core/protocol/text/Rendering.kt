package com.solrifen.escaperope.core.protocol.text

/** How a code point is drawn. */
enum class Rendering {
    /**
     * Drawn as itself.
     */
    Visible,

    /** Drawn as a space. */
    Space,

    /**
     * Not drawn at all.
     */
    Removed,
}
