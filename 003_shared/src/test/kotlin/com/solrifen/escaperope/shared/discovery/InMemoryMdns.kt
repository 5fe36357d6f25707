/*
 * Connects every transport the factory opens through one shared loopback link. A send builds bytes
 * for that link and copies them into the unbounded inbox of every other open member. Closing a
 * member removes it from later deliveries.
 */
package com.solrifen.escaperope.shared.discovery

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.Channel

/** Joins every transport it opens, as one link on loopback: what one sends, the others receive. */
class InMemoryMdns : MdnsTransportFactory {
    private val members = CopyOnWriteArrayList<Member>()

    override fun open(): Member = Member().also { members += it }

    inner class Member : MdnsTransport {
        val inbox = Channel<ByteArray>(Channel.UNLIMITED)
        override val links = listOf(MdnsLink("lo", listOf(byteArrayOf(127, 0, 0, 1)), emptyList()))
        override fun refresh() = false
        override suspend fun receive(): ByteArray = inbox.receive()
        override suspend fun send(message: (MdnsLink) -> ByteArray?) {
            // The sender is skipped by identity, and trySend cannot suspend on an unlimited
            // channel; a null message sends nothing.
            for (link in links) message(link)?.let { bytes -> members.filter { it !== this }.forEach { it.inbox.trySend(bytes) } }
        }
        override fun close() {
            members -= this
        }
    }
}
