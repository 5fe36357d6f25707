/*
 * Lists the nearby devices to pick from and, when something waits, sends it. The title reflects
 * what waits: nothing, a number of files, or text. A loading row shows while the list is empty,
 * and each row marks the selected device and reports taps through onChoose. The bottom buttons
 * depend on toSend: with nothing waiting, Done closes the sheet; with something waiting, Send is
 * enabled only when a device is selected, and Hide closes the sheet through the handle RopeSheet
 * passes in.
 */
package com.solrifen.escaperope.ui.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrifen.escaperope.shared.app.NearbyDevice
import com.solrifen.escaperope.ui.components.DeviceChoiceRow
import com.solrifen.escaperope.ui.components.RopeSheet
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.send_choose_device
import com.solrifen.escaperope.ui.resources.send_done
import com.solrifen.escaperope.ui.resources.send_encrypted
import com.solrifen.escaperope.ui.resources.send_hide
import com.solrifen.escaperope.ui.resources.send_looking_for
import com.solrifen.escaperope.ui.resources.send_title_files
import com.solrifen.escaperope.ui.resources.send_title_text
import com.solrifen.escaperope.ui.resources.send_to
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The nearby devices to choose from. With nothing [toSend] a choice only moves the target; with
 * something, it goes to the [selected] device through [onSend].
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
internal fun DevicePickerSheet(
    nearby: List<NearbyDevice>,
    selected: NearbyDevice?,
    toSend: ToSend?,
    onChoose: (NearbyDevice) -> Unit,
    onSend: (NearbyDevice) -> Unit,
    onDismiss: () -> Unit,
) = RopeSheet(onDismiss = onDismiss) { sheet ->
    Column(
        modifier = Modifier
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The title follows what waits: with nothing, a choose-a-device title; with files, a
        // plural on the count, so 1 and 3 get their own forms; with text, a fixed string.
        Text(
            when (toSend) {
                null -> stringResource(Res.string.send_choose_device)
                is ToSend.Files -> pluralStringResource(Res.plurals.send_title_files, toSend.count, toSend.count)
                is ToSend.Text -> stringResource(Res.string.send_title_text)
            },
            style = MaterialTheme.typography.headlineSmall,
        )
        // While nothing is nearby, a loading indicator and the looking-for text stand in for the
        // list.
        if (nearby.isEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                LoadingIndicator(modifier = Modifier.size(28.dp))
                Text(stringResource(Res.string.send_looking_for), style = MaterialTheme.typography.bodyMedium)
            }
        }
        // key(device.id) ties each row's state to its device as the nearby list changes order.
        nearby.forEach { device ->
            key(device.id) { DeviceChoiceRow(device, selected = device.id == selected?.id, onClick = { onChoose(device) }) }
        }
        // The encrypted note shows in every state, whether or not anything waits.
        Text(
            stringResource(Res.string.send_encrypted),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // With nothing to send, a choice only moves the selection and Done just closes the sheet.
        if (toSend == null) {
            Button(onClick = { sheet.close() }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(Res.string.send_done))
            }
        } else {
            // The let guards the click as well as enabled; while no device is selected, the
            // button's label falls back to the looking-for text.
            Button(
                onClick = { selected?.let(onSend) },
                enabled = selected != null,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(selected?.let { stringResource(Res.string.send_to, it.shown.name) } ?: stringResource(Res.string.send_looking_for)) }
            // Hide closes the sheet without sending.
            TextButton(onClick = { sheet.close() }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(Res.string.send_hide))
            }
        }
    }
}
