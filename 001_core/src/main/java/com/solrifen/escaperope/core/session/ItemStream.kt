package com.solrifen.escaperope.core.session

/**
 * A readable view of a single item.
 */
interface ItemStream {
    /**
     * Read up to `length` bytes into `buffer[offset..]`.
     */
    suspend fun read(buffer: ByteArray, offset: Int, length: Int): Int

    fun close()
}
