package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.ConnectionLostException
import com.solrifen.escaperope.core.protocol.message.ErrorCode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class ReceiverSession(
    private val root: FolderRoot,
    private val channel: TransferChannel,
    private val storage: SecureStorage,
    private val listener: ReceiverListener,
    private val settings: Settings,
    private val onUnexpectedFailure: (cause: Throwable) -> Unit,
    private val maxEntries: Int = PathSafety.MAX_ENTRIES,
    private val maxTotalBytes: Long = PathSafety.MAX_TOTAL_BYTES,
) {
    /**
     * Runs the receive conversation and reports exactly one terminal [InboundOutcome]. Never
     * throws for protocol-visible per-transfer failures; they map to an [ErrorCode] plus an
     * outcome. Cancellation is rethrown. On any abort, a partial transfer's files are
     * cleaned from the receiver's storage.
     */
    suspend fun run(): InboundOutcome = Conversation().run()

    /** Result of one conversation step: either go on with a value or end with an outcome. */
    private sealed interface Step<out T> {
        // Carries the value the next step needs.
        class Continue<T>(val value: T) : Step<T>

        // Step<Nothing> lets an End stand in for any Continue type.
        class End(val outcome: InboundOutcome) : Step<Nothing>
    }

    /**
     * One receive conversation as a linear sequence ([Step] short-circuits). Failures map to an
     * outcome plus an [ErrorCode]; exactly one outcome is produced, and a partial transfer
     * is always cleaned from storage.
     */
    private inner class Conversation {
        /**
         * Offer and decision happen before anything is written, so an early End needs no cleanup
         * and returns directly.
         */
        suspend fun run(): InboundOutcome {
            val offer =
                when (val awaited = awaitOffer()) {
                    is Step.Continue -> awaited.value
                    is Step.End -> return awaited.outcome
                }
            val accepted =
                when (val decided = decide(offer)) {
                    is Step.Continue -> decided.value
                    is Step.End -> return decided.outcome
                }
            // Stays ConnectionLost if cancellation escapes receive, so cleanup sees a non-success
            // outcome and removes the partial transfer.
            var outcome: InboundOutcome = InboundOutcome.ConnectionLost
            try {
                outcome =
                    try {
                        receive(offer, accepted)
                    } catch (cancellation: CancellationException) {
                        // Rethrown before the generic Exception catch below, which would otherwise
                        // swallow cancellation and turn it into an Internal failure.
                        throw cancellation
                    } catch (e: ConnectionLostException) {
                        // A lost connection cannot carry an ErrorCode to the peer, so it ends with
                        // an outcome only.
                        InboundOutcome.ConnectionLost
                    } catch (e: StorageException) {
                        fail(ErrorCode.Storage)
                    } catch (failure: Exception) {
                        // A failure we did not anticipate: report it to the diagnostics sink
                        // before failing the transfer.
                        onUnexpectedFailure(failure)
                        // Catch order matters: ConnectionLostException and StorageException must
                        // stay above this clause or they would be reported as Internal.
                        fail(ErrorCode.Internal)
                    }
            } finally {
                // Always remove a partially-received transfer. Run under NonCancellable so suspend
                // cleanup still completes when reached via cancellation.
                withContext(NonCancellable) { cleanup(accepted, outcome) }
            }
            // Returned only after cleanup has finished for this outcome.
            return outcome
        }
    }
}
