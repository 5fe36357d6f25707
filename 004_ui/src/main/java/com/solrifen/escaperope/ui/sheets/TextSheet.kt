/*
 * Lets the user type a text and send it to a nearby device, inside a RopeSheet. The typed text is
 * held in saveable state, so it is kept across recomposition and state restoration. The button
 * only becomes enabled once the text is non-empty. Pressing it asks the sheet to close and hands
 * the text over from the close callback, so the caller receives the text as it stood at that
 * moment.
 */
package com.solrifen.escaperope.ui.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrifen.escaperope.shared.app.NearbyDevice
import com.solrifen.escaperope.ui.components.RopeSheet
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.action_send
import com.solrifen.escaperope.ui.resources.send_text_placeholder
import com.solrifen.escaperope.ui.resources.send_text_subtitle
import com.solrifen.escaperope.ui.resources.send_title_text
import com.solrifen.escaperope.ui.resources.send_to
import org.jetbrains.compose.resources.stringResource

/** A text to write and send to [target]; the sheet closes before [onSend] gets the text. */
@Composable
internal fun TextSheet(
    target: NearbyDevice?,
    onSend: (String) -> Unit,
    onDismiss: () -> Unit,
) = RopeSheet(onDismiss = onDismiss) { sheet ->
    var text by rememberSaveable { mutableStateOf("") }
    // Navigation bar padding keeps the last child above the system bar, and spacedBy puts 10 dp
    // between each pair of children.
    Column(
        modifier = Modifier
            .navigationBarsPadding()
            .padding(horizontal = 20.dp)
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(stringResource(Res.string.send_title_text), style = MaterialTheme.typography.headlineSmall)
        Text(
            stringResource(Res.string.send_text_subtitle),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Each edit replaces the saved text. The 140 dp minimum height leaves room for several
        // lines before the field grows.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 140.dp),
            placeholder = { Text(stringResource(Res.string.send_text_placeholder)) },
        )
        // With a target, the label is send_to formatted with the device's shown name. With a null
        // target it falls back to the plain send label. A press can only happen while some text is
        // entered.
        Button(
            onClick = { sheet.close { onSend(text) } },
            enabled = text.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(target?.let { stringResource(Res.string.send_to, it.shown.name) } ?: stringResource(Res.string.action_send)) }
    }
}
