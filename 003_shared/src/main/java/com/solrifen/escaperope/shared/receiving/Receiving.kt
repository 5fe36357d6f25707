package com.solrifen.escaperope.shared.receiving

import com.solrifen.escaperope.core.discovery.Advertisement
import com.solrifen.escaperope.core.discovery.DiscoveryException
import com.solrifen.escaperope.core.discovery.ServiceAdvertiser
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.session.ConnectionSource
import com.solrifen.escaperope.core.session.InboundConnection
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Makes this device available for receiving whenever the local user wishes: [run] listens and
 * advertises while the wish is enabled. Whenever it listens, it advertises the listener's port
 * under this device's name and hands every connection that arrives through [next].
 *
 * @param wishes the state of the wish, newest last
 * @param listeners how connections are accepted, one per listen
 * @param advertiser how the entry point is advertised
 * @param id this receiver's identifier, advertised alongside the name
 * @param platform the receiver's platform, advertised for the escaper's display
 * @param retryAfter how long to pause after a failed listen or advertisement before trying again
 */
class Receiving(
    private val wishes: Flow<ReceivingWish>,
    private val listeners: ListenerFactory,
    private val advertiser: ServiceAdvertiser,
    private val id: DeviceId,
    private val platform: String,
    private val retryAfter: Duration = RETRY_AFTER,
) : ConnectionSource {

    /**
     * A rendezvous channel: send suspends until a caller of next() takes the connection, so
     * nothing is buffered between listener and consumer.
     */
    private val connections = Channel<InboundConnection>()

    private val mutableState = MutableStateFlow<ReceivingState>(ReceivingState.Off)

    /**
     * Where the wish stands, for the screen to render.
     */
    val state: StateFlow<ReceivingState> = mutableState.asStateFlow()

    /**
     * Suspends until a connection arrives, and waits indefinitely while receiving is off.
     */
    override suspend fun next(): InboundConnection = connections.receive()

    /**
     * Listens and advertises only while the wish is on, for as long as it stays on, and stops the
     * moment it goes off. The state is reset to off whenever this returns or fails.
     *
     * @return never; fails once the wishes end
     */
    suspend fun run(): Nothing {
        try {
            wishes
                .map { it.enabled }
                .distinctUntilChanged()
                .collectLatest { enabled ->
                    if (enabled) listenAndAdvertise() else mutableState.value = ReceivingState.Off
                }
            // Reached only once the wishes flow completes.
            error("the wishes ended")
        } finally {
            // Also runs on cancellation, so the screen never shows a stale port.
            mutableState.value = ReceivingState.Off
        }
    }

    private suspend fun listenAndAdvertise(): Nothing {
        while (true) {
            val listener = try {
                listeners.listen()
            } catch (failed: ListenException) {
                mutableState.value = ReceivingState.CannotListen
                // Listening is retried indefinitely until the wish turns off and cancels this
                // loop.
                delay(retryAfter)
                continue
            }
            try {
                // Advertising starts only after the listener exists, because the advertisement
                // needs its port.
                mutableState.value = ReceivingState.On(listener.port, advertised = false)
                coroutineScope {
                    // A failure here cancels the accept loop too, since both share this scope.
                    launch { advertise(listener.port) }
                    while (true) {
                        // A null from next() means the listener stopped. That is turned into
                        // ListenerEnded so only this case is treated as recoverable.
                        val inbound = listener.next() ?: throw ListenerEnded()
                        try {
                            connections.send(inbound)
                        } catch (gone: CancellationException) {
                            // A connection that could not be handed over is closed rather than leaked.
                            inbound.connection.close()
                            // Rethrown so cancellation still ends the coroutine.
                            throw gone
                        }
                    }
                }
            } catch (ended: ListenerEnded) {
                // The listener stopped accepting; it is closed and rebuilt after a pause.
                mutableState.value = ReceivingState.CannotListen
            } finally {
                // Runs on every exit, including cancellation and failures other than
                // ListenerEnded.
                listener.close()
            }
            delay(retryAfter)
        }
    }

    private suspend fun advertise(port: Int) {
        // collectLatest restarts advertising whenever the device name changes, dropping the
        // advertisement under the old name.
        wishes.map { it.deviceName }.distinctUntilChanged().collectLatest { deviceName ->
            while (true) {
                try {
                    mutableState.value = ReceivingState.On(port, advertised = true)
                    advertiser.advertise(Advertisement.of(deviceName, id, platform, port))
                } catch (_: DiscoveryException) {
                    // Advertising failed; the receiver keeps listening and tries again after a pause.
                    mutableState.value = ReceivingState.On(port, advertised = false)
                    delay(retryAfter)
                }
            }
        }
        // Reached only when the wishes flow completes. The failure then cancels the accept loop as
        // well.
        error("the wishes ended")
    }

    private class ListenerEnded : Exception()

    companion object {
        // How long to wait before retrying, by default.
        val RETRY_AFTER = 10.seconds
    }
}
