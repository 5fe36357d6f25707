/*
 * Asks before a send to a device: SendConfirmationQuestion puts SendConfirmationContent in a
 * RopeSheet whose dismiss does nothing and which has no close button, so only Don't send or Send
 * closes it. The content shows the device name in the title and body, the trust row, and a
 * name-clash warning where needed. TrustRow and Answers are also used by the offer question, so
 * both questions share one layout for trust and answers.
 */
package com.solrifen.escaperope.ui.questions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrifen.escaperope.shared.trust.DevicePresentation
import com.solrifen.escaperope.ui.components.NameClashWarning
import com.solrifen.escaperope.ui.components.RopeSheet
import com.solrifen.escaperope.ui.components.TrustLine
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.action_send
import com.solrifen.escaperope.ui.resources.confirm_send_body
import com.solrifen.escaperope.ui.resources.confirm_send_dont
import com.solrifen.escaperope.ui.resources.confirm_send_title
import com.solrifen.escaperope.ui.theme.AppTextStyles
import org.jetbrains.compose.resources.stringResource

/** Asks in a sheet whether a send to [device] may go ahead; only an answer closes it. */
@Composable
fun SendConfirmationQuestion(device: DevicePresentation, onConfirm: () -> Unit, onRefuse: () -> Unit) =
    RopeSheet(onDismiss = {}, closeButton = false) {
        // navigationBarsPadding keeps the answers above the system navigation bar.
        SendConfirmationContent(device, onConfirm, onRefuse, Modifier.navigationBarsPadding())
    }

/** The send confirmation: the device, how far it is trusted, then Don't send and Send. */
@Composable
fun SendConfirmationContent(
    device: DevicePresentation,
    onConfirm: () -> Unit,
    onRefuse: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // device.name fills both the title and the body text below.
        Text(stringResource(Res.string.confirm_send_title, device.name), style = MaterialTheme.typography.titleLarge)
        TrustRow(device)
        // Only devices whose name another device also uses get the warning.
        if (device.nameUsedByAnotherDevice) NameClashWarning()
        Text(
            stringResource(Res.string.confirm_send_body, device.name),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Don't send is the outlined answer wired to onRefuse; Send is the filled one wired to
        // onConfirm.
        Answers(stringResource(Res.string.confirm_send_dont), onRefuse, stringResource(Res.string.action_send), onConfirm)
    }
}

/** The device's trust line beside its short fingerprint, as both questions show them. */
@Composable
internal fun TrustRow(device: DevicePresentation) =
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // TrustLine and the fingerprint share one row, centred vertically, 10 dp apart.
        TrustLine(device)
        // The monospaced style keeps the fingerprint's characters evenly spaced for comparison.
        Text(device.shortFingerprint, style = AppTextStyles.mono, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

/** A question's two answers side by side: [no] outlined, [yes] filled. */
@Composable
internal fun Answers(no: String, onNo: () -> Unit, yes: String, onYes: () -> Unit) =
    Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // weight(1f) on both buttons splits the row into two equal halves.
        OutlinedButton(onClick = onNo, modifier = Modifier.weight(1f)) { Text(no) }
        Button(onClick = onYes, modifier = Modifier.weight(1f)) { Text(yes) }
    }
