package com.solrifen.escaperope.desktop

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Arrow down and arrow up move focus to the next and previous item on key down.
 * Both arrow keys are consumed on key down and key up; other keys are not.
 */
internal class MenuKeyHandler(private val focus: FocusManager) : (KeyEvent) -> Boolean {
    /**
     * Returning true stops the event reaching other handlers, so lists don't also scroll.
     */
    override fun invoke(event: KeyEvent): Boolean {
        val direction =
            when (event.key) {
                Key.DirectionDown -> FocusDirection.Next
                Key.DirectionUp -> FocusDirection.Previous
                else -> return false
            }
        // Moving only on key down means a held key repeats by its down events and key up moves
        // nothing.
        if (event.type == KeyEventType.KeyDown) focus.moveFocus(direction)
        return true
    }
}
