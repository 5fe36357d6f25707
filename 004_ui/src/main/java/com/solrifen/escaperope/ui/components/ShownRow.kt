package com.solrifen.escaperope.ui.components

import androidx.compose.animation.core.MutableTransitionState

/**
 * A row currently held by [ShownItems]. [item] is the most recent version of the item, refreshed
 * on every diff for as long as the row lives.
 *
 * @param key stable identity of the underlying item.
 * @param item the most recent version of the underlying item.
 */
internal class ShownRow<T>(val key: Any, var item: T, val visibility: MutableTransitionState<Boolean>) {
    /** Exit finished: the transition is idle, the row is not visible, and it is not targeted to become
     *  visible again. */
    val left get() = visibility.isIdle && !visibility.currentState && !visibility.targetState
}
