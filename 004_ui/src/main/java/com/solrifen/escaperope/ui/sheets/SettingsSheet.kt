/*
 * Shows the settings as a scrolling list of grouped sections inside a RopeSheet, reading settings,
 * trusted devices and the host's optional receive-folder and launch-at-login flows as state.
 * Switches that change app settings run a suspend call through launch, while the folder and login
 * rows call the host directly. The receive-folder, launch-at-login and black-background sections
 * appear only where the host supplies them. The devices section always appears, with a footer only
 * when it is empty. Renaming happens in a separate dialog, driven by a saveable flag and drawn
 * after the sheet.
 */
package com.solrifen.escaperope.ui.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrifen.escaperope.shared.app.EscapeRope
import com.solrifen.escaperope.shared.trust.TrustedDevice
import com.solrifen.escaperope.ui.components.GroupRow
import com.solrifen.escaperope.ui.components.GroupedSection
import com.solrifen.escaperope.ui.components.NameDialog
import com.solrifen.escaperope.ui.components.RopeSheet
import com.solrifen.escaperope.ui.components.Scrolling
import com.solrifen.escaperope.ui.components.SwitchRow
import com.solrifen.escaperope.ui.components.ValueRow
import com.solrifen.escaperope.ui.components.folderName
import com.solrifen.escaperope.ui.home.HomeHost
import com.solrifen.escaperope.ui.home.setBlackBackground
import com.solrifen.escaperope.ui.home.setDeviceName
import com.solrifen.escaperope.ui.home.setKnownDevicesOnly
import com.solrifen.escaperope.ui.home.setReceiving
import com.solrifen.escaperope.ui.home.setShowReceivedOnHome
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.device_blocked
import com.solrifen.escaperope.ui.resources.offer_verified_device
import com.solrifen.escaperope.ui.resources.settings_black_background
import com.solrifen.escaperope.ui.resources.settings_black_background_footer
import com.solrifen.escaperope.ui.resources.settings_device_name
import com.solrifen.escaperope.ui.resources.settings_devices_empty
import com.solrifen.escaperope.ui.resources.settings_known_only_title
import com.solrifen.escaperope.ui.resources.settings_launch_at_login
import com.solrifen.escaperope.ui.resources.settings_receive_folder
import com.solrifen.escaperope.ui.resources.settings_receiving_footer
import com.solrifen.escaperope.ui.resources.settings_receiving_footer_while_open
import com.solrifen.escaperope.ui.resources.settings_receiving_title
import com.solrifen.escaperope.ui.resources.settings_section_devices
import com.solrifen.escaperope.ui.resources.settings_section_receiving
import com.solrifen.escaperope.ui.resources.settings_section_this_device
import com.solrifen.escaperope.ui.resources.settings_show_received
import com.solrifen.escaperope.ui.resources.settings_show_received_footer
import com.solrifen.escaperope.ui.resources.settings_show_received_footer_folder
import com.solrifen.escaperope.ui.resources.settings_this_device_footer
import com.solrifen.escaperope.ui.resources.settings_title
import com.solrifen.escaperope.ui.resources.settings_version_label
import com.solrifen.escaperope.ui.theme.AppTextStyles
import org.jetbrains.compose.resources.stringResource

/**
 * The app's settings: this device's name, fingerprint and version, receiving, what home shows,
 * where received files go, launching at login and the black background where [host] offers them,
 * and the trusted devices, each opening [onDevice]. Changes run through [launch].
 */
@Composable
internal fun SettingsSheet(
    app: EscapeRope,
    host: HomeHost<*>,
    launch: (suspend () -> Unit) -> Unit,
    onDevice: (TrustedDevice) -> Unit,
    onDismiss: () -> Unit,
) {
    // Switches show the stored value and change it only through launch, so a new position appears
    // once the settings flow emits it.
    val settings by app.settings.settings.collectAsState()
    val devices by app.trust.devices.collectAsState()
    // Null when the host has no receive folder flow; the folder section is then left out and the
    // show-received footer uses its generic text.
    val folder = host.receiveFolder?.collectAsState()?.value
    // Null means the host offers no login item and the section is left out; otherwise it is the
    // current on or off value.
    val login = host.launchAtLogin?.collectAsState()?.value
    // rememberSaveable keeps the rename dialog open across saved and restored instance state.
    var renaming by rememberSaveable { mutableStateOf(false) }

    RopeSheet(onDismiss = onDismiss) {
        // The same list state goes to Scrolling and to LazyColumn, so both work on one scroll
        // position.
        val list = rememberLazyListState()
        Scrolling(list, Modifier.navigationBarsPadding()) {
            // Each item below is one section, spaced 22 dp apart.
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                state = list,
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                // The title is an item of its own, so it scrolls away with the list.
                item {
                    Text(
                        stringResource(Res.string.settings_title),
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.padding(start = 4.dp),
                    )
                }
                // Three rows: the name, which opens the rename dialog, the full fingerprint in
                // monospace, and the version.
                item {
                    GroupedSection(
                        header = stringResource(Res.string.settings_section_this_device),
                        footer = stringResource(Res.string.settings_this_device_footer),
                        rows = listOf(
                            {
                                // Without a name of its own, the device goes under its default name.
                                ValueRow(
                                    title = stringResource(Res.string.settings_device_name),
                                    value = settings.deviceName ?: host.defaultDeviceName,
                                    onClick = { renaming = true },
                                )
                            },
                            { GroupRow { Text(app.deviceId.fingerprint, style = AppTextStyles.mono) } },
                            {
                                // onClick does nothing, so the version row only shows the host's
                                // version string.
                                ValueRow(
                                    title = stringResource(Res.string.settings_version_label),
                                    value = host.appVersion,
                                    onClick = {},
                                )
                            },
                        ),
                    )
                }
                // The footer text depends on whether the host receives only while the app is open.
                item {
                    GroupedSection(
                        header = stringResource(Res.string.settings_section_receiving),
                        footer = stringResource(
                            if (host.receivesOnlyWhileOpen) Res.string.settings_receiving_footer_while_open
                            else Res.string.settings_receiving_footer
                        ),
                        rows = listOf(
                            {
                                // Turning this off is what makes HomeRoute show its receiving-off
                                // obstacle with the button that turns it back on.
                                SwitchRow(
                                    title = stringResource(Res.string.settings_receiving_title),
                                    checked = settings.receiving,
                                    onCheckedChange = { on -> launch { setReceiving(app, on) } },
                                )
                            },
                            {
                                // Stored through setKnownDevicesOnly; the switch flips once the
                                // settings flow reports the new value.
                                SwitchRow(
                                    title = stringResource(Res.string.settings_known_only_title),
                                    checked = settings.knownDevicesOnly,
                                    onCheckedChange = { on -> launch { setKnownDevicesOnly(app, on) } },
                                )
                            },
                        ),
                    )
                }
                // With a folder, the footer names it through folderName; without one, the generic
                // footer is used.
                item {
                    GroupedSection(
                        footer = folder?.let { stringResource(Res.string.settings_show_received_footer_folder, folderName(it)) }
                            ?: stringResource(Res.string.settings_show_received_footer),
                        rows = listOf(
                            {
                                // This setting feeds receivedOnHome in HomeRoute, which filters
                                // what the home screen lists.
                                SwitchRow(
                                    title = stringResource(Res.string.settings_show_received),
                                    checked = settings.showReceivedOnHome,
                                    onCheckedChange = { on -> launch { setShowReceivedOnHome(app, on) } },
                                )
                            },
                        ),
                    )
                }
                // Only where the host has a receive folder, a login item or a black background.
                if (folder != null) {
                    // folder is non-null here, so folderName gets a value.
                    item {
                        GroupedSection(
                            rows = listOf(
                                {
                                    // Tapping asks the host to choose a folder; nothing here
                                    // writes the folder itself.
                                    ValueRow(
                                        title = stringResource(Res.string.settings_receive_folder),
                                        value = folderName(folder),
                                        onClick = host::chooseReceiveFolder,
                                    )
                                },
                            ),
                        )
                    }
                }
                // Shown only where the host supplies a launch-at-login flow.
                if (login != null) {
                    item {
                        GroupedSection(
                            rows = listOf(
                                {
                                    // Calls the host directly rather than through launch, since
                                    // login is a host setting and not an app setting.
                                    SwitchRow(
                                        title = stringResource(Res.string.settings_launch_at_login),
                                        checked = login,
                                        onCheckedChange = host::setLaunchAtLogin,
                                    )
                                },
                            ),
                        )
                    }
                }
                // Shown only where the host offers a black background; HomeRoute passes this
                // setting to EscapeRopeTheme.
                if (host.offersBlackBackground) {
                    item {
                        GroupedSection(
                            footer = stringResource(Res.string.settings_black_background_footer),
                            rows = listOf(
                                {
                                    // Stored through setBlackBackground and read back by the theme
                                    // on the next settings emission.
                                    SwitchRow(
                                        title = stringResource(Res.string.settings_black_background),
                                        checked = settings.blackBackground,
                                        onCheckedChange = { on -> launch { setBlackBackground(app, on) } },
                                    )
                                },
                            ),
                        )
                    }
                }
                // The explicit type arguments on map make each row a composable lambda, as
                // GroupedSection's rows are elsewhere.
                item {
                    GroupedSection(
                        header = stringResource(Res.string.settings_section_devices),
                        footer = if (devices.isEmpty()) stringResource(Res.string.settings_devices_empty) else null,
                        rows = devices.map<TrustedDevice, @Composable () -> Unit> { device ->
                            {
                                // Tapping a row hands the device to onDevice, which in HomeRoute
                                // opens its DeviceSheet over this one.
                                ValueRow(
                                    title = device.displayName,
                                    value = when {
                                        // Blocked is checked first, so a device that is both
                                        // blocked and verified shows as blocked.
                                        device.blocked -> stringResource(Res.string.device_blocked)
                                        // A device neither blocked nor verified shows an empty
                                        // value.
                                        device.verified -> stringResource(Res.string.offer_verified_device)
                                        else -> ""
                                    },
                                    onClick = { onDevice(device) },
                                )
                            }
                        },
                    )
                }
            }
        }
    }

    // An empty name goes back to the default name.
    if (renaming) {
        // The field starts empty when there is no name of its own, not with the default name.
        // Confirm closes the dialog at once while the save runs through launch.
        NameDialog(
            title = stringResource(Res.string.settings_device_name),
            initial = settings.deviceName.orEmpty(),
            onConfirm = { name -> launch { setDeviceName(app, name) }; renaming = false },
            onDismiss = { renaming = false },
        )
    }
}
