package com.solrifen.escaperope.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.action_show_in_downloads
import com.solrifen.escaperope.ui.resources.action_show_in_folder
import com.solrifen.escaperope.ui.resources.home_received_clear_body
import com.solrifen.escaperope.ui.resources.home_received_clear_body_folder
import com.solrifen.escaperope.ui.resources.home_received_from
import com.solrifen.escaperope.ui.resources.home_received_from_folder
import com.solrifen.escaperope.ui.resources.receipt_in_downloads
import com.solrifen.escaperope.ui.resources.receipt_in_folder
import org.jetbrains.compose.resources.stringResource

/**
 * The path of the folder received files land in, or null when there is no folder to name. When null,
 * the labels below fall back to their Downloads wording.
 */
val LocalReceiveFolder = staticCompositionLocalOf<String?> { null }

/**
 * The last path segment of [path], used as the receive folder's display name. Trailing separators are
 * ignored and both '/' and '\' count as separators. A path with no separator, or one whose last segment
 * is empty, is returned unchanged.
 */
internal fun folderName(path: String): String =
    path.trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\').ifEmpty { path }

/** The **action** label for a control that opens the folder received files land in, naming the folder
 *  when one is known and falling back to Downloads otherwise. */
@Composable
internal fun showInFolderLabel(): String {
    // An empty path string is still non-null, so it takes the folder wording; folderName returns
    // it unchanged, e.g. "" stays "".
    val folder = LocalReceiveFolder.current
    // Reading the local is static, so a new folder value recomposes everything below the provider,
    // not just this call.
    return folder?.let { stringResource(Res.string.action_show_in_folder, folderName(it)) }
        ?: stringResource(Res.string.action_show_in_downloads)
}

/** A short clause naming where a file was written: the receive folder when known, Downloads otherwise. */
@Composable
internal fun inFolderLabel(): String {
    // Same null test as showInFolderLabel, so both labels always agree on folder versus Downloads
    // wording.
    val folder = LocalReceiveFolder.current
    return folder?.let { stringResource(Res.string.receipt_in_folder, folderName(it)) }
        ?: stringResource(Res.string.receipt_in_downloads)
}

/**
 * The "from [deviceName]" tag a received file carries. The folder name is included only when a receive
 * folder is known.
 */
@Composable
internal fun receivedFromLabel(deviceName: String): String {
    // The folder variant takes the device name first and the folder name second, matching the
    // plain variant's first argument.
    val folder = LocalReceiveFolder.current
    return folder?.let { stringResource(Res.string.home_received_from_folder, deviceName, folderName(it)) }
        ?: stringResource(Res.string.home_received_from, deviceName)
}

/**
 * The body text of the clear-history prompt, naming the receive folder when known and falling back to
 * the plain wording otherwise.
 */
@Composable
internal fun filesStayLabel(): String {
    // Example: "/storage/emulated/0/Escape/" trims to ".../Escape" and yields "Escape";
    // "C:\\Users\\me\\Rope" yields "Rope".
    val folder = LocalReceiveFolder.current
    return folder?.let { stringResource(Res.string.home_received_clear_body_folder, folderName(it)) }
        ?: stringResource(Res.string.home_received_clear_body)
}
