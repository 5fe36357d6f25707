package com.solrifen.escaperope.desktop

/** An entry in the tray menu. */
sealed interface TrayEntry {
    /** A clickable item. */
    class Action(
        val text: String,
        val enabled: Boolean = true,
        val onClick: () -> Unit,
    ) : TrayEntry

    /** A checkable item. */
    class Toggle(
        val text: String,
        val checked: Boolean,
        val onChange: (newValue: Boolean) -> Unit,
    ) : TrayEntry

    /** A submenu holding [entries]. */
    class Group(
        val text: String,
        val entries: List<TrayEntry>,
    ) : TrayEntry

    /** A line between entries. */
    data object Separator : TrayEntry
}
