package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.session.SendResult
import com.solrifen.escaperope.shared.history.HistoryOutcome

/** Whether the send ended with the receiver having accepted it. */
internal val SendResult.meansAccepted: Boolean
    get() = this is SendResult.Completed || this is SendResult.MayHaveBeenDelivered

/**
 * What a send's ending means for the history that remembers it.
 *
 * Every kind of failure is recorded as [HistoryOutcome.Failed].
 *
 * [SendResult.MayHaveBeenDelivered] is recorded as [HistoryOutcome.Unconfirmed]: neither
 * done nor failed.
 */
internal val SendResult.forHistory: HistoryOutcome
    get() = when (this) {
        SendResult.Completed -> HistoryOutcome.Completed
        // Not counted as failed because the receiver may already hold the items, even though
        // meansAccepted treats it as accepted.
        SendResult.MayHaveBeenDelivered -> HistoryOutcome.Unconfirmed
        is SendResult.Declined -> HistoryOutcome.Declined
        is SendResult.Cancelled -> HistoryOutcome.Cancelled
        SendResult.Interrupted -> HistoryOutcome.Interrupted
        // These endings are told apart by SendResult but all collapse to Failed, so history keeps
        // none of the distinction.
        SendResult.NotSupported,
        is SendResult.Incompatible,
        SendResult.CouldNotVerify,
        SendResult.CouldNotReach,
        is SendResult.Failed,
        -> HistoryOutcome.Failed
    }
