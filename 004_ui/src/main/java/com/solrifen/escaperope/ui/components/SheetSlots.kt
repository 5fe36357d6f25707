/*
 * A ready-made close-icon slot for sheets, drawn at 16dp with a localized description.
 */
package com.solrifen.escaperope.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solrifen.escaperope.ui.icons.ropeClose
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.action_close

import org.jetbrains.compose.resources.stringResource

internal object SheetSlots {
    /**
     * Kept as a composable lambda so it can be passed straight into a slot parameter. The string
     * and theme are resolved only when it runs.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = ropeClose,
            contentDescription = stringResource(Res.string.action_close),
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
