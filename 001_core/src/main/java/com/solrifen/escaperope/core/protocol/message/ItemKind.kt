package com.solrifen.escaperope.core.protocol.message

/** Kinds of items exchanged, with their wire names. */
enum class ItemKind(internal val wireName: String) {
    File("file"),
    Text("text"),
    Notification("notification");

    companion object {
        /**
         * Returns null for an unrecognised name rather than throwing; matching is exact and
         * case-sensitive.
         */
        fun fromWireName(name: String): ItemKind? = entries.firstOrNull { it.wireName == name }
    }
}
