package com.solrifen.escaperope.ui.home

/**
 * One spot on the home screen and its paused state.
 *
 * @property paused whether this spot is paused
 * @property onClick what clicking this spot does
 */
internal class Hold(
    val paused: Boolean,
    val onClick: () -> Unit,
)
