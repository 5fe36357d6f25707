package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.message.HeldItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * One transfer being received. [begin]/[append]/[store]/[end] are expected to be called from a
 * single coroutine; appending out of order or concurrently would corrupt the file.
 */
interface InboundTransfer {
    /** What is already on disk. */
    suspend fun held(): List<HeldItem>

    /** Start receiving [index] at [offset]. */
    suspend fun begin(index: Int, offset: Long)

    /** Bytes on the current item. */
    suspend fun append(bytes: ByteArray)

    /** The current item [index] is complete and stored. */
    @Throws(StorageException::class)
    suspend fun store(index: Int)

    /** The conversation has ended, with [outcome]. */
    suspend fun end(outcome: InboundOutcome)

    /** Whether this device paused the receive; never by default. */
    val pausedHere: Flow<Boolean>
        get() = flowOf(false)

    /** The sender switched its pause to [paused]; ignored by default. */
    suspend fun pausedBySender(paused: Boolean) {}
}
