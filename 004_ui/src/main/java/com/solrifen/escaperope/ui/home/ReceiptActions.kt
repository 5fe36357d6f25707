/*
 * Bundles the callbacks for an arrived batch: opening it, optionally sharing or showing it in
 * downloads, and loading a thumbnail that may be null.
 */
package com.solrifen.escaperope.ui.home

import androidx.compose.ui.graphics.ImageBitmap

/**
 * What can be done with files that arrived.
 */
class ReceiptActions(
    val open: (ReceivedFiles) -> Unit,
    val share: ((ReceivedFiles) -> Unit)?,
    val showInDownloads: ((ReceivedFiles) -> Unit)?,
    val thumbnail: suspend (ReceivedFiles) -> ImageBitmap?,
) {
    companion object {
        /**
         * Opening and sharing do nothing, showing in downloads is absent, and every thumbnail is
         * null.
         */
        val None = ReceiptActions(open = {}, share = {}, showInDownloads = null, thumbnail = { null })
    }
}
