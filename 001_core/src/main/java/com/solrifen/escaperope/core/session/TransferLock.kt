package com.solrifen.escaperope.core.session

/**
 * Lets one transfer run at a time.
 */
interface TransferLock {
    /**
     * Runs [work] for [transferId] from [sender] and returns true if no transfer is in progress;
     * returns false without running [work] otherwise.
     */
    suspend fun ifIdle(sender: String, transferId: String, work: suspend () -> Unit): Boolean
}
