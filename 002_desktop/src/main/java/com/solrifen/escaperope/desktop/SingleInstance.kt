package com.solrifen.escaperope.desktop

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ClosedChannelException
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * Keeps one running instance per folder.
 *
 * The first launch holds a file lock for its lifetime and listens on a Unix domain socket.
 * Every later launch sends its arguments to that first process instead.
 *
 * @param socket The listening endpoint. Derived from the folder, so different folders don't
 * collide.
 */
class SingleInstance private constructor(
    private val lock: FileChannel,
    private val server: ServerSocketChannel?,
    private val socket: Path,
) : AutoCloseable {
    /**
     * The outcome of [acquire].
     *
     * [Unreachable] means someone holds the lock, yet the socket answered no one in time. The
     * caller decides what to do then.
     */
    sealed interface Outcome {
        /** We were first. [serve] answers later launches. */
        class First(
            val instance: SingleInstance,
        ) : Outcome

        /** We were second. The arguments were received by the first process. */
        data object HandedOver : Outcome

        /** The lock is held, but its listener could not be reached. */
        data object Unreachable : Outcome
    }

    /**
     * Answer each later launch with what it was started with, until [close].
     *
     * @param onLaunch Called on the caller's thread with the arguments the later launch received.
     */
    fun serve(onLaunch: (List<String>) -> Unit) {
        // Without a listener, return at once: the lock is still held, so later launches will
        // report Unreachable.
        val server = this.server ?: return
        while (true) {
            val launch =
                try {
                    // Blocks until a later launch connects; closing the server from another thread
                    // ends the loop through ClosedChannelException.
                    server.accept()
                } catch (_: ClosedChannelException) {
                    return
                } catch (_: IOException) {
                    // A failed accept only loses that one connection, so keep listening.
                    continue
                }
            try {
                // The connection is closed after each launch, even when onLaunch throws.
                launch.use { onLaunch(read(it)) }
            } catch (_: IOException) {
                // The other process went away mid-launch.
            }
        }
    }

    /**
     * Read one launch's arguments, and confirm receipt to the sender.
     *
     * The confirmation tells the sending process that its arguments arrived.
     */
    private fun read(launch: SocketChannel): List<String> {
        val input = DataInputStream(Channels.newInputStream(launch))
        val count = input.readInt()
        // A negative or huge count means the peer is not speaking this protocol, so refuse it
        // before allocating the list.
        if (count !in 0..MAX_ARGUMENTS) throw IOException("not a launch")
        val arguments = List(count) { input.readUTF() }
        // The sender waits for this byte, so it must go out only after every argument has been
        // read.
        Channels.newOutputStream(launch).write(RECEIVED)
        return arguments
    }

    override fun close() {
        try {
            server?.close()
            // Remove the socket file while the lock is still held, so a new first process never
            // sees its own socket deleted.
            Files.deleteIfExists(socket)
            lock.close()
        } catch (_: IOException) {
            // Best effort.
        }
    }

    companion object {
        private const val MAX_ARGUMENTS = 10_000

        // Extra time, beyond the patience, for a hand-over to be answered.
        private val ANSWER_TIME = 2.seconds

        /** How often a later launch retries, until [acquire]'s patience runs out. */
        private val RETRY_EVERY = 100.milliseconds

        /**
         * Decide whether we are the first process, handing over the arguments otherwise.
         *
         * A hand-over that doesn't succeed within [patience] is [Outcome.Unreachable].
         */
        fun acquire(
            folder: Path,
            arguments: List<String>,
            patience: Duration = 5.seconds,
        ): Outcome {
            Files.createDirectories(folder)
            val socket = socketIn(folder)
            val lock =
                FileChannel.open(
                    folder.resolve("instance.lock"),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                )
            // A lock already held within this same JVM counts as held.
            val first =
                try {
                    // Null means another process holds the lock; the channel stays open while we
                    // are first, which keeps the lock.
                    lock.tryLock() != null
                } catch (_: OverlappingFileLockException) {
                    false
                }
            if (first) {
                // Even when listening fails, the lock makes this process First.
                return Outcome.First(SingleInstance(lock, listenAt(socket), socket))
            }
            // A later launch keeps no lock.
            lock.close()

            // The hand-over runs on a daemon thread, so a connect or read that hangs cannot keep
            // the JVM alive.
            val reached =
                CompletableFuture.supplyAsync(
                    { handOverWithin(socket, arguments, patience) },
                    ::daemonThread,
                )
            return try {
                // With the default patience this waits at most 5000 + 2000 = 7000 ms. The retry
                // loop checks patience only after a failed try, so one last attempt can run past
                // it.
                if (reached.get(
                        patience.inWholeMilliseconds + ANSWER_TIME.inWholeMilliseconds,
                        TimeUnit.MILLISECONDS,
                    )
                ) {
                    Outcome.HandedOver
                } else {
                    Outcome.Unreachable
                }
            } catch (_: TimeoutException) {
                // The hand-over thread may still be running; being a daemon, it ends with the JVM.
                Outcome.Unreachable
            }
        }

        private fun daemonThread(work: Runnable) {
            Thread(work, "hand-over").apply { isDaemon = true }.start()
        }

        /** Retry the hand-over until it succeeds or [patience] runs out. */
        private fun handOverWithin(
            socket: Path,
            arguments: List<String>,
            patience: Duration,
        ): Boolean {
            val started = TimeSource.Monotonic.markNow()
            while (true) {
                try {
                    handOver(socket, arguments)
                    return true
                } catch (_: IOException) {
                    // The check comes after a failed try, so at least one attempt is always made,
                    // even with zero patience.
                    if (started.elapsedNow() >= patience) {
                        return false
                    }
                }
                // The lock can be taken before listenAt binds, so early connects may fail until
                // the first process is listening.
                Thread.sleep(RETRY_EVERY.inWholeMilliseconds) // a receiver that is still coming up
            }
        }

        /** Listen at [socket], or return null when that isn't possible. */
        private fun listenAt(socket: Path): ServerSocketChannel? =
            try {
                // A socket file left by an earlier process would make bind fail, so it is removed
                // first. Only the lock holder reaches here.
                Files.deleteIfExists(socket)
                ServerSocketChannel.open(StandardProtocolFamily.UNIX)
                    .also { it.bind(UnixDomainSocketAddress.of(socket)) }
            } catch (_: IOException) {
                null
            } catch (_: UnsupportedOperationException) {
                null // No AF_UNIX support here. The lock is still held.
            }

        private fun handOver(
            socket: Path,
            arguments: List<String>,
        ) {
            try {
                SocketChannel.open(UnixDomainSocketAddress.of(socket)).use { app ->
                    val output = DataOutputStream(Channels.newOutputStream(app))
                    output.writeInt(arguments.size)
                    arguments.forEach(output::writeUTF)
                    output.flush()
                    // Wait until [serve] has confirmed receipt.
                    if (Channels.newInputStream(app).read() != RECEIVED) {
                        throw IOException("the app did not answer")
                    }
                }
            } catch (e: UnsupportedOperationException) {
                // A JVM without Unix domain socket support.
                throw IOException(e)
            }
        }

        private const val RECEIVED = 1

        /**
         * Where [folder]'s listening socket lives.
         *
         * A socket path must fit in [LONGEST_SOCKET_PATH] bytes; when the path inside the folder
         * is longer, the socket goes to the temporary directory instead.
         */
        private fun socketIn(folder: Path): Path {
            val inside = folder.resolve("instance.sock")
            // The limit is counted in UTF-8 bytes, not characters, because the path is stored as
            // bytes.
            if (inside.toString().encodeToByteArray().size <= LONGEST_SOCKET_PATH) {
                return inside
            }

            // Named after a hash of the folder, so each folder still gets its own socket.
            val digest = MessageDigest.getInstance("SHA-256").digest(folder.toAbsolutePath().toString().encodeToByteArray())
            // 16 hex characters keep the first 8 bytes of the hash, enough to keep folders apart
            // while the path stays short.
            val name = digest.toHexString().take(16)
            return Path.of(System.getProperty("java.io.tmpdir"), "escaperope-$name.sock")
        }

        private const val LONGEST_SOCKET_PATH = 100
    }
}
