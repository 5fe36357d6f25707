package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.ConnectionLostException
import com.solrifen.escaperope.core.channel.SecureChannel
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.ranges.coerceAtLeast

/** How long until this mark is reached from now, never negative. */
fun ComparableTimeMark.remaining(): Duration = (-elapsedNow()).coerceAtLeast(Duration.ZERO)

/**
 * Keeps a live connection alive, and notices when the peer stops answering.
 */
object Liveness {

    /**
     * Ping a connection that has written nothing for this long.
     */
    val PING_AFTER = 10.toDuration(DurationUnit.SECONDS)
    /**
     * Close the channel once the peer has been silent for this long.
     */
    val SILENCE_LIMIT = 45.toDuration(DurationUnit.SECONDS)

    /**
     * Two loops: one sends a Ping when nothing has been written for
     * [PING_AFTER], stopping once the connection is lost; one closes the
     * channel when the peer has been silent for [SILENCE_LIMIT].
     */
    internal fun launchKeepAlive(
        scope: CoroutineScope,
        channel: SecureChannel,
        connection: MonitoredConnection,
    ): Job = scope.launch {
        launch {
            while (true) {
                // Recomputed each round, so any write postpones the ping; e.g. last write 4s ago
                // waits 6s.
                val wait = PING_AFTER - connection.sinceLastWrite
                // Re-check after sleeping, since a write during the delay moves the deadline.
                if (wait > Duration.ZERO) { delay(wait); continue }
                try {
                    channel.writePing()
                } catch (e: ConnectionLostException) {
                    // Only connection loss ends this loop quietly; any other exception fails the
                    // job and cancels the silence loop too.
                    break
                }
            }
        }
        launch {
            while (true) {
                // E.g. 30s of silence waits 15s and then re-checks, because traffic during the
                // delay resets silence.
                val wait = SILENCE_LIMIT - connection.silence
                if (wait <= Duration.ZERO) {
                    // This ends only the silence loop; the ping loop runs until a write reports
                    // the connection lost.
                    channel.close()
                    return@launch
                }
                delay(wait)
            }
        }
    }
}
