package com.solrifen.escaperope.core.protocol.message

import com.solrifen.escaperope.core.protocol.json.isLowercaseHex

/** The per-transfer identifier: 32 lowercase hex characters. */
@JvmInline
value class TransferId private constructor(val hex: String) {
    companion object {
        /**
         * A value shorter or longer than this, or with any uppercase digit, parses to null.
         */
        const val HEX_LENGTH = 32

        /**
         * Parses [text], requiring exactly 32 lowercase hex characters; anything else is rejected.
         */
        fun parse(text: String): TransferId? =
            if (text.isLowercaseHex(HEX_LENGTH)) TransferId(text) else null
    }
}
