package com.solrifen.escaperope.ui.home

/**
 * A title and body to show the user, and an optional action button ([action], [onAction]).
 */
data class Obstacle(
    val title: String,
    val body: String,
    val action: String? = null,
    val quiet: Boolean = false,
    val onAction: () -> Unit = {},
)
