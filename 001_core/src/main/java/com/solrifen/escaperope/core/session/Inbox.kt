package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.Incoming
import com.solrifen.escaperope.core.channel.SecureChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

/**
 * Forwards messages read from a [SecureChannel] into a rendezvous channel.
 *
 * Reading ends after an end-of-stream or connection-lost message has been
 * handed over. [stop] cancels the reader and returns the message that was
 * read but not yet handed over, if any.
 */
class Inbox(scope: CoroutineScope, private val channel: SecureChannel) {

    /**
     * Rendezvous channel, so send suspends until a consumer takes the message; held covers that
     * wait.
     */
    private val handOver = Channel<Incoming>()
    private var held: Incoming? = null

    private val reading = scope.launch {
        while (true) {
            val incoming = channel.read()
            // Set before send, so a cancel while send is suspended leaves the message here for
            // stop to return.
            held = incoming
            handOver.send(incoming)
            held = null
            if (incoming is Incoming.EndOfStream || incoming is Incoming.ConnectionLost) return@launch
        }
    }

    val events: ReceiveChannel<Incoming> get() = handOver

    /**
     * Stop forwarding and return the message caught between reading and
     * hand-over, if any.
     */
    suspend fun stop(): Incoming? {
        // Join first, so the reader can no longer change held when it is read below.
        reading.cancelAndJoin()
        val last = held
        held = null
        return last
    }

    /** Cancels the reader without waiting for it and without returning a held message. */
    fun cancel() = reading.cancel()
}
