package com.solrifen.escaperope.desktop

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.NotificationPayload
import com.solrifen.escaperope.core.session.InboundOutcome
import com.solrifen.escaperope.core.session.SendResult
import com.solrifen.escaperope.shared.app.EndedTransfer
import com.solrifen.escaperope.shared.app.EscapeRope
import com.solrifen.escaperope.shared.app.endedTransfers
import com.solrifen.escaperope.shared.transfer.DeliveryNotices
import com.solrifen.escaperope.ui.isText
import com.solrifen.escaperope.ui.problem
import com.solrifen.escaperope.ui.totalBytes
import com.solrifen.escaperope.ui.whatText
import com.solrifen.escaperope.ui.home.Inbox
import com.solrifen.escaperope.ui.home.Receipt
import com.solrifen.escaperope.ui.resources.Res
import com.solrifen.escaperope.ui.resources.app_name
import com.solrifen.escaperope.ui.resources.device_unknown
import com.solrifen.escaperope.ui.resources.home_clipboard_empty
import com.solrifen.escaperope.ui.resources.notification_not_received_from
import com.solrifen.escaperope.ui.resources.notification_not_sent_to
import com.solrifen.escaperope.ui.resources.notification_received_from
import com.solrifen.escaperope.ui.resources.notification_sent_to
import com.solrifen.escaperope.ui.resources.notification_text_copied
import com.solrifen.escaperope.ui.resources.notification_text_received
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString

/**
 * Reports the outcomes of deliveries, either as desktop notifications or, while the panel is open,
 * as receipts in the [Inbox].
 *
 * @param notifier shows the notifications.
 * @param scope where [textCopied] composes its notification.
 * @param app the running session, if any, read each time it is needed.
 * @param panelOpen whether the panel is on the screen, read each time an outcome is reported.
 * @param inbox where received files and sent receipts are listed.
 * @param arrivals the files that arrived with an incoming transfer.
 */
internal class Notices(
    private val notifier: Notifier,
    private val scope: CoroutineScope,
    private val app: () -> EscapeRope?,
    private val panelOpen: () -> Boolean,
    private val inbox: Inbox<Path>,
    private val arrivals: Arrivals,
) : DeliveryNotices {

    override fun textCopied(sender: DeviceId) {
        // Launched because the callback is not suspending, while the strings are loaded by
        // suspending calls.
        scope.launch {
            // An unknown sender, a missing session or a nameless device all give an empty name,
            // which becomes the unknown-device label.
            val name = app()?.trust?.devices?.value?.firstOrNull { it.id == sender }?.displayName.orEmpty()
            notifier.notify(getString(Res.string.notification_text_received, name.orUnknown()), getString(Res.string.notification_text_copied))
        }
    }

    /**
     * Left empty on purpose, so relayed notifications are dropped.
     */
    override fun notification(sender: DeviceId, notification: NotificationPayload) {
        // Notifications relayed from the remote device are not shown here.
    }

    /** Report each transfer of [app] as it ends. */
    suspend fun reportEndedTransfers(app: EscapeRope) = app.endedTransfers().collect { ended ->
        val outcome = ended.received
        val result = ended.sent
        // A transfer carrying both outcomes is reported only as received; one carrying neither is
        // ignored.
        when {
            outcome != null -> received(ended, outcome)
            result != null -> sent(ended, result)
        }
    }

    private suspend fun received(ended: EndedTransfer, outcome: InboundOutcome) {
        // Taking the arrivals for this transfer happens before any early return, so files of a
        // failed or text transfer are consumed here too.
        val files = ended.device?.let { arrivals.take(it, ended.offer.transferId) }.orEmpty()
        val name = ended.deviceName.orUnknown()
        if (outcome != InboundOutcome.Completed) {
            // A failed receive is not notified while the panel is open, and nothing is added to
            // the inbox either.
            if (panelOpen()) return
            // Outcomes with no problem text, other than completion, end silently.
            outcome.problem?.let {
                notifier.notify(getString(Res.string.notification_not_received_from, name), getString(it))
            }
            return
        }

        // A received text is reported through textCopied instead.
        if (ended.offer.isText) return
        // Files are listed in the inbox only when some arrived; with none, the outcome falls
        // through to a notification even with the panel open.
        val batch = files.takeIf { it.isNotEmpty() }?.let { inbox.add(name, it, ended.offer.totalBytes) }
        if (batch != null && panelOpen()) {
            inbox.show(Receipt.Received(batch))
            return
        }
        notifier.notify(getString(Res.string.notification_received_from, name), ended.offer.whatText())
    }

    private suspend fun sent(ended: EndedTransfer, result: SendResult) {
        val what = ended.offer.whatText()
        // With the panel open, only a completed send is shown, as a receipt.
        if (panelOpen()) {
            // Failed or cancelled sends leave no trace while the panel is open.
            if (result != SendResult.Completed) return
            inbox.show(Receipt.Sent(inbox.newId(), ended.deviceName.orUnknown(), what, ended.offer.totalBytes))
            return
        }
        // A cancellation carrying false is dropped without a notification; other cancellations
        // fall through and are reported by their problem, if any.
        if (result == SendResult.Cancelled(false)) return
        val failed = result.problem
        if (failed == null) {
            notifier.notify(getString(Res.string.notification_sent_to, ended.deviceName.orUnknown()), what)
        } else {
            notifier.notify(getString(Res.string.notification_not_sent_to, ended.deviceName.orUnknown()), "$what · ${getString(failed)}")
        }
    }

    /** Issue a notification saying that the clipboard is empty. */
    suspend fun clipboardIsEmpty() = notifier.notify(getString(Res.string.app_name), getString(Res.string.home_clipboard_empty))

    /** This name, or the unknown-device label when it is empty. */
    private suspend fun String.orUnknown(): String = ifEmpty { getString(Res.string.device_unknown) }
}
