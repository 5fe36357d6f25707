/*
 * Moves keyboard focus to whatever node the given requester is attached to.
 */
package com.solrifen.escaperope.desktop

import androidx.compose.ui.focus.FocusRequester

internal fun requestMenuFocus(menu: FocusRequester) = menu.requestFocus()
