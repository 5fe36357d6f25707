package com.solrifen.escaperope.ui.home

import androidx.compose.ui.graphics.ImageBitmap

/**
 * 도착한 파일으로 할 수 있는 일.
 */
class ReceiptActions(
    val open: (ReceivedFiles) -> Unit,
    val share: ((ReceivedFiles) -> Unit)?,
    val showInDownloads: ((ReceivedFiles) -> Unit)?,
    val thumbnail: suspend (ReceivedFiles) -> ImageBitmap?,
) {
    companion object {
        /**
         * Share is an empty lambda, not null, so a share action still counts as present;
         * showInDownloads is absent and thumbnail always gives null.
         */
        val None = ReceiptActions(open = {}, share = {}, showInDownloads = null, thumbnail = { null })
    }
}
