package com.solrifen.escaperope.ui.home

sealed interface Receipt {
    val id: String

    data class Text(override val id: String, val deviceName: String, val text: String) : Receipt

    /** [files]: the batch of files that came in to this device. The id is the batch's id. */
    data class Received(val files: ReceivedFiles) : Receipt {
        /**
         * Read from the batch on every call, so done() with this receipt removes any waiting
         * receipt sharing the batch id.
         */
        override val id get() = files.id
    }

    data class Sent(override val id: String, val deviceName: String, val what: String, val bytes: Long) : Receipt
}
