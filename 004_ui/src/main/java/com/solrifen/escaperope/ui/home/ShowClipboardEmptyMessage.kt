/*
 * Loads the home_clipboard_empty string from the resources, then shows it in the snackbar,
 * suspending until the snackbar is dismissed.
 */
package com.solrifen.escaperope.ui.home

import androidx.compose.material3.SnackbarHostState
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.home_clipboard_empty
import org.jetbrains.compose.resources.getString

internal suspend fun showClipboardEmptyMessage(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(getString(Res.string.home_clipboard_empty))
}
