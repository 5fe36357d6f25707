package com.solrifen.escaperope.core.net

import java.nio.channels.CompletionHandler
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/**
 * Bridges a single NIO completion to a suspended coroutine: success resumes with the value,
 * failure resumes with the translated error.
 */
internal class AwaitCompletionHandler<T>(
    private val cont: CancellableContinuation<T>,
) : CompletionHandler<T, Unit> {

    override fun completed(result: T, attachment: Unit) {
        // Each handler instance is used for one operation only, so it resumes the continuation
        // exactly once.
        cont.resume(result)
    }

    override fun failed(exc: Throwable, attachment: Unit) {
        // Goes through lost so that awaiters only ever see ConnectionLostException for channel
        // failures.
        cont.resumeWithException(SocketConnection.lost(exc))
    }
}
