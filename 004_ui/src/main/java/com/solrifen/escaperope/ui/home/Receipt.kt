package com.solrifen.escaperope.ui.home

sealed interface Receipt {
    val id: String

    data class Text(override val id: String, val deviceName: String, val text: String) : Receipt

    /** [files]: 우리 기기로 들어온 파일 묶음. id는 그 묶음의 id를 따른다. */
    data class Received(val files: ReceivedFiles) : Receipt {
        /**
         * Read from the batch on every call, so done() with this receipt removes any waiting
         * receipt sharing the batch id.
         */
        override val id get() = files.id
    }

    data class Sent(override val id: String, val deviceName: String, val what: String, val bytes: Long) : Receipt
}
