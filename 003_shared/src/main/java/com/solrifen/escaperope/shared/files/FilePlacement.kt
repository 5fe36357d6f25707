package com.solrifen.escaperope.shared.files

import java.nio.file.Path

/**
 * How accepted files are placed at their destination. A placement that
 * discovers a clash may probe its own candidates, calling [intent] with the
 * name it takes.
 */
interface FilePlacement {

    /**
     * Places [file], whose bytes are staged in [part]. [intent] must learn the
     * target before the target may exist.
     */
    fun place(
        part: Path,
        file: ReceivedFile,
        intent: (String) -> Unit = {}
    )

    /** Whether [part], [intent] from an earlier run, is already the placed file. */
    fun isPlaced(
        part: Path,
        file: ReceivedFile,
        intent: String
    ): Boolean

    /** Whether the source survives [place] — a copy, not a move. */
    val copies: Boolean get() = false
}
