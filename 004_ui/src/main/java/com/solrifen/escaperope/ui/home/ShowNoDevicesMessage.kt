/*
 * Loads the send_no_devices string from the resources, then shows it in the snackbar, suspending
 * until the snackbar is dismissed.
 */
package com.solrifen.escaperope.ui.home

import androidx.compose.material3.SnackbarHostState
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.send_no_devices
import org.jetbrains.compose.resources.getString

internal suspend fun showNoDevicesMessage(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(getString(Res.string.send_no_devices))
}
