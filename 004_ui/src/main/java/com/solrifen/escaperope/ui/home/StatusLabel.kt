/*
 * Turns a transfer's status into the words shown for it. Most states fill the other device's name
 * into a resource string. Moving shows the formatted bytes done over the formatted total, and
 * Paused names the peer only in one case.
 */
package com.solrifen.escaperope.ui.home

import androidx.compose.runtime.Composable
import com.solrifen.escaperope.shared.app.ActiveTransfer
import com.solrifen.escaperope.ui.formatSize
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.transfer_awaiting_answer
import com.solrifen.escaperope.ui.resources.transfer_confirming
import com.solrifen.escaperope.ui.resources.transfer_connecting
import com.solrifen.escaperope.ui.resources.transfer_finishing
import com.solrifen.escaperope.ui.resources.transfer_paused
import com.solrifen.escaperope.ui.resources.transfer_paused_by
import com.solrifen.escaperope.ui.resources.transfer_waiting
import org.jetbrains.compose.resources.stringResource

/** Where a transfer stands, in words; [name] is the device on the other end. */
@Composable
fun ActiveTransfer.Status.label(name: String): String = when (this) {
    // Connecting, Waiting, Confirming and AwaitingAnswer each take the peer's name as their only
    // argument.
    ActiveTransfer.Status.Connecting -> stringResource(Res.string.transfer_connecting, name)
    ActiveTransfer.Status.Waiting -> stringResource(Res.string.transfer_waiting, name)
    ActiveTransfer.Status.Confirming -> stringResource(Res.string.transfer_confirming, name)
    ActiveTransfer.Status.AwaitingAnswer -> stringResource(Res.string.transfer_awaiting_answer, name)
    is ActiveTransfer.Status.Moving -> "${formatSize(bytes)} / ${formatSize(total)}"
    // Finishing carries no name. For Paused, byPeer true with byMe false names the peer; both
    // true, or byMe alone, give the plain paused string.
    ActiveTransfer.Status.Finishing -> stringResource(Res.string.transfer_finishing)
    // Named only when the other end alone holds it.
    is ActiveTransfer.Status.Paused ->
        if (byPeer && !byMe) stringResource(Res.string.transfer_paused_by, name)
        else stringResource(Res.string.transfer_paused)
}
