package com.solrifen.escaperope.ui.components

import androidx.compose.animation.core.MutableTransitionState

/**
 * Diffs a filtered/sorted list against the currently-shown rows and returns what the list should render,
 * so an item leaving the list can keep being composed just long enough to play its exit animation.
 *
 * A row that has left the input is kept, with its visibility targeted to false, until its
 * [MutableTransitionState] has settled idle-and-invisible; only then is it dropped.
 *
 * The first ever diff starts every row already visible, so nothing animates in on the first
 * composition; every later diff starts newly added rows invisible so they can fade up to visible.
 *
 * Leaving rows are reinserted at their index in the previous list, so they stay near their old position.
 *
 * @param T the source item.
 */
internal class ShownItems<T> {
    private var rows: List<ShownRow<T>>? = null

    /** Next composition's rows, in render order, with `.item` already set. A row that has finished its exit
     *  is absent — including from the returned list, and from the next call's starting state. */
    fun update(items: List<T>, key: (T) -> Any): List<ShownRow<T>> {
        val previous = rows
        val byKey = (previous ?: emptyList()).associateBy { it.key }
        val next = items.mapTo(ArrayList()) { item ->
            val k = key(item)
            // A returning key reuses the same transition state, so a row that was leaving reverses
            // its exit instead of restarting.
            if (byKey.containsKey(k)) byKey.getValue(k).also { it.item = item; it.visibility.targetState = true }
            else ShownRow(k, item, MutableTransitionState(previous == null).apply { targetState = true })
        }
        // Keys still present are never reinserted as leaving, so a key appears at most once when
        // keys are unique.
        val present = next.mapTo(HashSet()) { it.key }
        (previous ?: emptyList()).forEachIndexed { i, row ->
            if (row.key !in present && !row.left) {
                row.visibility.targetState = false
                // minOf clamps the old index, e.g. index 5 into a 3-row list appends at 3.
                next.add(minOf(i, next.size), row)
            }
        }
        // Setting rows makes later diffs non-first, so newly added rows then start invisible.
        rows = next
        return next
    }
}
