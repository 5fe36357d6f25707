package com.solrifen.escaperope.ui.home

/**
 * A transfer card's Pause or Resume button.
 *
 * @property paused whether the transfer is paused here, so the button offers Resume
 * @property onClick what clicking the button does
 */
internal class Hold(
    val paused: Boolean,
    val onClick: () -> Unit,
)
