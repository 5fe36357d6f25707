/*
 * Reports true only when the given outgoing transfer list is empty.
 */
package com.solrifen.escaperope.shared.app

import com.solrifen.escaperope.shared.transfer.OutgoingTransfer

private class CancelSendingCheck {
    suspend operator fun invoke(transfers: List<OutgoingTransfer>): Boolean =
        transfers.isEmpty()
}
