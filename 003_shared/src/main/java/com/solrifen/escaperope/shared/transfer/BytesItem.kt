package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.session.ItemStream
import com.solrifen.escaperope.core.session.OutboundItem

/**
 * An item whose bytes are already in memory - text and notifications - served from a
 * byte cursor.
 */
internal class BytesItem(private val bytes: ByteArray) : OutboundItem {

    /** In-memory content has no file to check. */
    override suspend fun isUnchanged() = true

    /**
     * Opening at an offset resumes a partial send; an offset past the end gives a stream that is
     * already at its end, since the first read returns -1.
     */
    override suspend fun open(offset: Long): ItemStream = object : ItemStream {
        private var position = offset.toInt()

        override suspend fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (position >= bytes.size) return -1
            // Never copies more than is left, so the last read may be shorter than length, e.g. 10
            // bytes left with length 4096 returns 10.
            val written = minOf(length, bytes.size - position)
            bytes.copyInto(buffer, offset, position, position + written)
            position += written
            return written
        }

        override fun close() = Unit
    }
}
