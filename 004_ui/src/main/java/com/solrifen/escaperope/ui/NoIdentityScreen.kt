/*
 * Draws a centred error layout: an alert icon, a fixed title and the caller's message.
 */
package com.solrifen.escaperope.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solrifen.escaperope.ui.icons.ropeAlert
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.no_identity_title
import org.jetbrains.compose.resources.stringResource

/** Shown in place of the home screen when this device has no identity; [message] says why. */
@Composable
fun NoIdentityScreen(message: String, modifier: Modifier = Modifier) {
    // spacedBy with CenterVertically sets the three children 12 dp apart and centres the group in
    // the full-size column.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With a null content description, accessibility services skip the icon; the title beside
        // it carries the meaning.
        Icon(ropeAlert, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.error)
        Text(
            stringResource(Res.string.no_identity_title),
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
        // The caller's message in the subdued variant colour, under the title.
        Text(
            message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}
