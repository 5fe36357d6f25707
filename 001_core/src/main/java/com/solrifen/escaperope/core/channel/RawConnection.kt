package com.solrifen.escaperope.core.channel

/**
 * A plain, unencrypted byte stream to a peer — what a transport hands to [SecureChannel].
 *
 * [read] returns the count of bytes read, or `-1` at the peer's end of stream; failures are thrown as
 * [ConnectionLostException].
 */
public interface RawConnection {
    /**
     * -1 only marks end of stream; failures arrive as ConnectionLostException, not as a return
     * value.
     */
    public suspend fun read(buffer: ByteArray, offset: Int, length: Int): Int

    /**
     * length defaults to the rest of the array, so write(bytes, 10) sends from index 10 to the
     * end.
     */
    public suspend fun write(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset)

    /** Finishes the sending direction; reading goes on. */
    public suspend fun shutdownOutput()

    /** Ends both directions; a pending read or write fails. */
    public fun close()
}
