package com.solrifen.escaperope.ui.sheets

/** What an in-flight send carries. */
sealed interface ToSend {
    data class Text(val text: String) : ToSend
    /**
     * Only the number of files is carried, not the files themselves.
     */
    data class Files(val count: Int) : ToSend
}
