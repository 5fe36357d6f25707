/*
 * Loads the home_cannot_send string from the resources, then shows it in the snackbar, suspending
 * until the snackbar is dismissed.
 */
package com.solrifen.escaperope.ui.home

import androidx.compose.material3.SnackbarHostState
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.home_cannot_send
import org.jetbrains.compose.resources.getString

internal suspend fun showCannotSendMessage(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(getString(Res.string.home_cannot_send))
}
