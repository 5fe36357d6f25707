package com.solrifen.escaperope.ui.components

/**
 * One entry in an overflow menu. [destructive] flags actions such as
 * archive or delete.
 */
class MenuAction(
    val label: String,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)
