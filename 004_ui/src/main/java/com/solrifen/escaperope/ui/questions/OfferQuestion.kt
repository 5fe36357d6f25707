/*
 * Shows an incoming offer in a sheet the user must answer: OfferQuestion wraps
 * OfferQuestionContent in a RopeSheet whose dismiss does nothing and which has no close button, so
 * only Decline or Accept ends it. The content builds a DevicePresentation from the request's
 * sender fields and lists, in order: the title, the trust row, a one-line kind and total size, up
 * to NAMES_SHOWN file names with a count of the rest, a name-clash warning, a note for unknown
 * devices, and then the two answers.
 */
package com.solrifen.escaperope.ui.questions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solrifen.escaperope.core.session.PromptRequest
import com.solrifen.escaperope.shared.trust.DevicePresentation
import com.solrifen.escaperope.ui.components.NameClashWarning
import com.solrifen.escaperope.ui.components.RopeSheet
import com.solrifen.escaperope.ui.deviceNameOrUnknown
import com.solrifen.escaperope.ui.formatSize
import com.solrifen.escaperope.ui.isText
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.action_accept
import com.solrifen.escaperope.ui.resources.action_decline
import com.solrifen.escaperope.ui.resources.offer_more_files
import com.solrifen.escaperope.ui.resources.offer_new_device_body
import com.solrifen.escaperope.ui.resources.offer_title
import com.solrifen.escaperope.ui.totalBytes
import com.solrifen.escaperope.ui.what
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** How many file names an offer lists before it counts the rest. */
private const val NAMES_SHOWN = 3

/** Asks in a sheet whether to take the offer [request]; only an answer closes it. */
@Composable
fun OfferQuestion(request: PromptRequest, onAccept: () -> Unit, onDecline: () -> Unit) =
    RopeSheet(onDismiss = {}, closeButton = false) {
        // navigationBarsPadding keeps the answer buttons clear of the system navigation bar.
        OfferQuestionContent(request, onAccept, onDecline, Modifier.navigationBarsPadding())
    }

/**
 * The offer's question: who sends, how far they are trusted, what and how much, then Decline and
 * Accept.
 */
@Composable
fun OfferQuestionContent(
    request: PromptRequest,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val offer = request.offer
    // The same name goes into the title and into the trust presentation.
    val name = deviceNameOrUnknown(request.deviceName)
    // The request carries no send-confirmation flag, so the presentation fixes
    // needsSendConfirmation to false.
    val device = DevicePresentation(
        name, request.deviceId.shortFingerprint, request.isKnown, request.isVerified,
        request.nameUsedByAnotherDevice, needsSendConfirmation = false,
    )
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The title's argument is the resolved name, never the raw request.deviceName.
        Text(stringResource(Res.string.offer_title, name), style = MaterialTheme.typography.titleLarge)
        // TrustRow is shared with the send confirmation and shows the trust line beside the short
        // fingerprint.
        TrustRow(device)
        Text(
            offer.what() + " · " + formatSize(offer.totalBytes),
            style = MaterialTheme.typography.titleMedium,
            overflow = TextOverflow.MiddleEllipsis,
            maxLines = 1,
        )
        // Several files are listed by name, the first few, then counted.
        if (!offer.isText && offer.items.size > 1) {
            // With five files this lists three names and then counts two more; with three it lists
            // all three and no count; a single file or a text offer lists none. A null name shows
            // as a blank line.
            offer.items.take(NAMES_SHOWN).forEach { item ->
                Text(
                    item.name.orEmpty(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.MiddleEllipsis,
                    maxLines = 1,
                )
            }
            // This is negative or zero when there are NAMES_SHOWN items or fewer, and the count
            // line appears only when it is positive.
            val more = offer.items.size - NAMES_SHOWN
            if (more > 0) {
                Text(
                    pluralStringResource(Res.plurals.offer_more_files, more, more),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // The warning follows the size and file lines, just above the unknown-device note.
        if (request.nameUsedByAnotherDevice) NameClashWarning()
        // The new-device note appears only for senders not yet known.
        if (!request.isKnown) {
            Text(
                stringResource(Res.string.offer_new_device_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Decline comes first as the outlined button and Accept second as the filled one.
        Answers(stringResource(Res.string.action_decline), onDecline, stringResource(Res.string.action_accept), onAccept)
    }
}
