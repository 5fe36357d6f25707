package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.TransferId

/**
 * Lets one transfer run at a time.
 */
interface TransferLock {
    /**
     * Runs [work] for [transferId] from [sender] and returns true if no transfer is in progress;
     * returns false without running [work] otherwise.
     */
    suspend fun ifIdle(sender: DeviceId, transferId: TransferId, work: suspend () -> Unit): Boolean
}
