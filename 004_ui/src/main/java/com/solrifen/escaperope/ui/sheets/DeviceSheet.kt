/*
 * Shows one trusted device in a bottom sheet and turns the user's edits into trust and settings
 * updates for that device. DeviceSheet places DeviceContent inside a RopeSheet and gives it a
 * ForgetAfterClosing wrapper built from the caller's actions and the sheet handle, so forgetting
 * goes through that wrapper. DeviceContent lays out the rows in a lazy list. Its switches call the
 * actions as soon as they change, while renaming and forgetting first open a dialog, each tracked
 * by its own saveable flag. deviceActions builds a DeviceActions for one fixed id. Each change
 * runs as a suspend block passed to the caller's launch function, which updates app.trust or
 * app.settings.
 */
package com.solrifen.escaperope.ui.sheets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.shared.app.EscapeRope
import com.solrifen.escaperope.shared.trust.TrustedDevice
import com.solrifen.escaperope.ui.components.GroupRow
import com.solrifen.escaperope.ui.components.GroupedSection
import com.solrifen.escaperope.ui.components.NameDialog
import com.solrifen.escaperope.ui.components.RopeSheet
import com.solrifen.escaperope.ui.components.Scrolling
import com.solrifen.escaperope.ui.components.SwitchRow
import com.solrifen.escaperope.ui.components.ValueRow
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.action_cancel
import com.solrifen.escaperope.ui.resources.device_accept_description
import com.solrifen.escaperope.ui.resources.device_accept_needs_verification
import com.solrifen.escaperope.ui.resources.device_accept_title
import com.solrifen.escaperope.ui.resources.device_block_title
import com.solrifen.escaperope.ui.resources.device_forget
import com.solrifen.escaperope.ui.resources.device_forget_body
import com.solrifen.escaperope.ui.resources.device_forget_confirm
import com.solrifen.escaperope.ui.resources.device_forget_title
import com.solrifen.escaperope.ui.resources.device_given_name
import com.solrifen.escaperope.ui.resources.device_mirror_description
import com.solrifen.escaperope.ui.resources.device_mirror_needs_verification
import com.solrifen.escaperope.ui.resources.device_mirror_title
import com.solrifen.escaperope.ui.resources.device_nickname
import com.solrifen.escaperope.ui.resources.device_verify_description
import com.solrifen.escaperope.ui.resources.device_verify_title
import com.solrifen.escaperope.ui.resources.fingerprint_label
import com.solrifen.escaperope.ui.resources.settings_device_name
import com.solrifen.escaperope.ui.theme.AppTextStyles
import org.jetbrains.compose.resources.stringResource

/**
 * Details of one trusted device. The toggles and the rename call the actions directly, while
 * **Forget** asks for confirmation first and closes the sheet before forgetting.
 *
 * @param mirroringToIt whether this device's data is mirrored to it, or `null` to hide that toggle.
 */
@Composable
fun DeviceSheet(
    device: TrustedDevice,
    mirroringToIt: Boolean?,
    actions: DeviceActions,
    onDismiss: () -> Unit,
) {
    // RopeSheet hands its content a sheet handle. The wrapper is remembered with the actions and
    // that handle as keys, so it is rebuilt whenever either changes and never keeps an outdated
    // pair.
    RopeSheet(onDismiss = onDismiss) { sheet ->
        val closing = remember(actions, sheet) { ForgetAfterClosing(actions, sheet) }
        // The wrapper is passed in place of the raw actions, so every row and dialog below,
        // including the forget confirmation, goes through ForgetAfterClosing.
        DeviceContent(
            device,
            mirroringToIt,
            closing,
            // Keeps the content clear of the navigation bar.
            Modifier.navigationBarsPadding(),
        )
    }
}

/**
 * The sheet body, without the sheet around it.
 */
@Composable
fun DeviceContent(
    device: TrustedDevice,
    mirroringToIt: Boolean?,
    actions: DeviceActions,
    modifier: Modifier = Modifier,
) {
    // Which dialog is open; saved with the rest of the UI state.
    var renaming by rememberSaveable { mutableStateOf(false) }
    var forgetting by rememberSaveable { mutableStateOf(false) }
    // The same list state goes to Scrolling and to the LazyColumn, so both work from one scroll
    // position.
    val list = rememberLazyListState()

    Scrolling(list, modifier) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            state = list,
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // The title uses displayName, while the nickname row below falls back to givenName, so
            // the two lines can show different text.
            item {
                Text(
                    device.displayName,
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.padding(start = 4.dp),
                )
            }

            item {
                GroupedSection(
                    header = stringResource(Res.string.device_nickname),
                    footer = stringResource(Res.string.device_given_name, device.givenName),
                    rows = listOf(
                        {
                            // The row shows the nickname, or givenName when the nickname is null.
                            // For example, a device with no nickname and the given name "Pixel"
                            // shows "Pixel". Tapping the row only raises the renaming flag, and
                            // the dialog opens further down.
                            ValueRow(
                                title = stringResource(Res.string.settings_device_name),
                                value = device.nickname ?: device.givenName,
                                onClick = { renaming = true },
                            )
                        },
                    ),
                )
            }

            item {
                GroupedSection(
                    header = stringResource(Res.string.fingerprint_label),
                    footer = stringResource(Res.string.device_verify_description),
                    rows = listOf(
                        {
                            // Monospace, so the fingerprint is easy to compare by eye.
                            GroupRow {
                                Text(
                                    device.id.fingerprint,
                                    style = AppTextStyles.mono,
                                )
                            }
                        },
                        {
                            // The switch takes its state from device.verified and keeps none of
                            // its own. It moves only once the caller passes in an updated device.
                            // It is disabled while the device is blocked, so a blocked device
                            // cannot change its verified state here.
                            SwitchRow(
                                title = stringResource(Res.string.device_verify_title),
                                checked = device.verified,
                                onCheckedChange = actions::verify,
                                enabled = !device.blocked,
                            )
                        },
                    ),
                )
            }

            // The footer text depends on whether the device is verified. It gives either the
            // description or the reason the switch below is unavailable.
            item {
                // Accepting automatically is only available for verified devices.
                GroupedSection(
                    footer = stringResource(
                        if (device.verified) Res.string.device_accept_description
                        else Res.string.device_accept_needs_verification
                    ),
                    rows = listOf(
                        {
                            // Enabled only for verified devices. An unverified device whose
                            // acceptAutomatically is still true shows the switch on but greyed
                            // out, with no way to turn it off here.
                            SwitchRow(
                                title = stringResource(Res.string.device_accept_title),
                                checked = device.acceptAutomatically,
                                onCheckedChange = actions::acceptAutomatically,
                                enabled = device.verified,
                            )
                        },
                    ),
                )
            }

            item {
                // A null mirroringToIt leaves this list item empty, so the mirroring section takes
                // no space. The item slot itself is still emitted.
                if (mirroringToIt != null) {
                    GroupedSection(
                        footer = stringResource(
                            if (device.verified) Res.string.device_mirror_description
                            else Res.string.device_mirror_needs_verification
                        ),
                        rows = listOf(
                            {
                                // The checked state comes from the caller's mirroringToIt, not
                                // from the device. If mirrorNotifications declines a change, the
                                // switch stays where it was.
                                SwitchRow(
                                    title = stringResource(Res.string.device_mirror_title),
                                    checked = mirroringToIt,
                                    onCheckedChange = actions::mirrorNotifications,
                                    enabled = device.verified,
                                )
                            },
                        ),
                    )
                }
            }

            item {
                GroupedSection(
                    rows = listOf(
                        {
                            // This is the only switch here with no enabled condition, so blocking
                            // can always be toggled. Blocking also disables the verify switch
                            // above.
                            SwitchRow(
                                title = stringResource(Res.string.device_block_title),
                                checked = device.blocked,
                                onCheckedChange = actions::block,
                            )
                        },
                        {
                            // Forget is a clickable error-coloured text, not a switch. Tapping it
                            // only opens the confirmation dialog below.
                            Text(
                                stringResource(Res.string.device_forget),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { forgetting = true }
                                    .padding(horizontal = 16.dp, vertical = 17.dp),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        },
                    ),
                )
            }
        }
    }

    // The field starts from the nickname, or empty when there is none, not from givenName.
    // Confirming calls rename with the typed text and then closes the dialog. Dismissing closes it
    // without calling rename.
    if (renaming) {
        NameDialog(
            title = stringResource(Res.string.device_nickname),
            initial = device.nickname.orEmpty(),
            onConfirm = { actions.rename(it); renaming = false },
            onDismiss = { renaming = false },
        )
    }

    // Only confirming calls forget. Dismissing by tapping outside or pressing Cancel just clears
    // the flag.
    if (forgetting) {
        AlertDialog(
            onDismissRequest = { forgetting = false },
            confirmButton = {
                TextButton(onClick = { forgetting = false; actions.forget() }) {
                    Text(stringResource(Res.string.device_forget_confirm), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { forgetting = false }) {
                    Text(stringResource(Res.string.action_cancel))
                }
            },
            title = { Text(stringResource(Res.string.device_forget_title)) },
            text = { Text(stringResource(Res.string.device_forget_body)) },
        )
    }
}

/**
 * The actions of [DeviceSheet] for the device [id], run through [launch].
 */
fun deviceActions(
    app: EscapeRope,
    id: DeviceId,
    launch: (suspend () -> Unit) -> Unit,
    readyToMirror: () -> Boolean,
    onForgotten: () -> Unit,
): DeviceActions = object : DeviceActions {
    // Every action returns right after handing its block to launch. The trust or settings change
    // completes later, outside the composable.
    override fun rename(nickname: String) = launch { app.trust.rename(id, nickname) }

    // Switching on calls markVerified, and switching off calls unverify. There is no single setter
    // taking the boolean.
    override fun verify(verified: Boolean) =
        launch { if (verified) app.trust.markVerified(id) else app.trust.unverify(id) }

    override fun acceptAutomatically(accept: Boolean) = launch { app.trust.setAcceptAutomatically(id, accept) }

    // Switching off is always passed on. Switching on is dropped without launching anything while
    // readyToMirror returns false.
    override fun mirrorNotifications(mirror: Boolean) {
        // Mirroring can only be switched on once the app is ready for it.
        if (mirror && !readyToMirror()) return
        // mirrorNotificationsTo holds one device id, so switching on for this device replaces any
        // device stored there before. Switching off writes null.
        launch { app.settings.update { it.copy(mirrorNotificationsTo = if (mirror) id else null) } }
    }

    // The blocked flag is passed straight to setBlocked, so both directions use one call.
    override fun block(blocked: Boolean) = launch { app.trust.setBlocked(id, blocked) }

    // onForgotten runs only after forget has returned inside the launched block. If forget
    // throws, onForgotten is never called.
    override fun forget() = launch {
        app.trust.forget(id)
        onForgotten()
    }
}
