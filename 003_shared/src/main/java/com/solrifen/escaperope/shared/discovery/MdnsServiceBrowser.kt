package com.solrifen.escaperope.shared.discovery

import com.solrifen.escaperope.core.discovery.BrowseEvent
import com.solrifen.escaperope.core.discovery.DiscoveryException
import com.solrifen.escaperope.core.discovery.ResolvedService
import com.solrifen.escaperope.core.discovery.ServiceBrowser
import com.solrifen.escaperope.core.discovery.TxtRecord
import java.io.IOException
import java.net.InetAddress
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

/**
 * The browse side of multicast DNS without the platform's resolver
 * (RFC 6762 / 6763): ask with intervals that back off while answers are
 * missing, hold every answer until its TTL runs out, report instances as they
 * resolve or are lost, and look at interfaces coming and going between passes
 * of the browsing loop.
 */
class MdnsServiceBrowser internal constructor(
    private val transports: MdnsTransportFactory,
    private val random: Random,
    private val clock: TimeSource.WithComparableMarks,
    private val dispatcher: CoroutineDispatcher?,
) : ServiceBrowser {

    constructor() : this(
        transports = { UdpMdnsTransport() },
        random = Random.Default,
        clock = TimeSource.Monotonic,
        // Browsing runs on at most one Default thread at a time.
        dispatcher = Dispatchers.Default.limitedParallelism(1),
    )

    override fun browse(serviceType: String): Flow<BrowseEvent> {
        val stream: Flow<BrowseEvent> = channelFlow {
            // A transport that cannot be opened is reported as a discovery failure.
            val transport = try {
                transports.open()
            } catch (e: IOException) {
                // An open failure surfaces to the collector as a DiscoveryException with the
                // IOException as its cause.
                throw DiscoveryException("multicast DNS is not available: ${e.message}", e)
            }
            try {
                try {
                    Browsing(transport, DnsName.of("$serviceType.local")) { send(it) }.run()
                } catch (e: IOException) {
                    throw DiscoveryException("browsing stopped: ${e.message}", e)
                }
            } finally {
                // The transport is closed however run ends, including on cancellation when
                // collection stops.
                transport.close()
            }
        }
        // With no dispatcher, the flow runs in the collector's context.
        return dispatcher?.let { stream.flowOn(it) } ?: stream
    }

    private class Known<T>(val value: T, val from: Long, val until: Long) {
        /**
         * Refresh falls due at 80% of the lifetime: an answer learnt at 0 with until 120000 is due
         * from 96000 on, so a re-ask goes out before it lapses.
         */
        fun isRefreshDue(now: Long) = now >= from + (until - from) * REFRESH_AT_PERCENT / 100
    }

    // --- State ------------------------------------------------------------

    private class Instance(val name: DnsName, val seenAt: Long) {
        val label get() = name.labels.first()
        var pointer: Known<Unit>? = null
        var service: Known<DnsData.Service>? = null
        var text: Known<DnsData.Text>? = null
        var reported: ResolvedService? = null
    }

    private class Asking(var next: Long, var interval: Long)

    /**
     * One flow collection: its own clock origin, socket, timers and discovery
     * state.
     */
    private inner class Browsing(
        private val transport: MdnsTransport,
        private val serviceType: DnsName,
        private val emit: suspend (BrowseEvent) -> Unit,
    ) {
        // Deadlines mix TTLs (seconds) with retry intervals (milliseconds);
        // everything is kept in milliseconds of a monotonic clock.
        private val start = clock.markNow()
        private fun now() = start.elapsedNow().inWholeMilliseconds

        private val instances = LinkedHashMap<DnsName, Instance>()
        private val hosts = HashMap<DnsName, HashMap<DnsData.Address, Known<Unit>>>()
        private val asking = HashMap<Pair<DnsName, Int>, Asking>()

        /**
         * Receiving and the asking loop share one scope; if either throws, the other is cancelled
         * and run fails, ending the flow.
         */
        suspend fun run(): Nothing = coroutineScope {
            launch {
                while (true) {
                    // Every received message is followed at once by a report and an ask, so new
                    // instances are asked about without waiting for the next tick.
                    val message = DnsMessage.decode(transport.receive() ?: continue)
                    if (message != null && message.isResponse) learn(message.answers + message.additionals)
                    report()
                    ask()
                }
            }
            keepAsking()
        }

        suspend fun keepAsking(): Nothing {
            // A random pause before the very first question.
            delay(
                random.nextLong(FIRST_QUESTION_MIN_MILLIS, FIRST_QUESTION_MAX_MILLIS)
                    .toDuration(DurationUnit.MILLISECONDS),
            )
            while (true) {
                followInterfaces()
                report()
                ask()
                delay(TICK)
            }
        }

        private var lookedAtInterfaces = 0L

        private fun followInterfaces() {
            // lookedAtInterfaces starts at 0, so the first check waits until
            // INTERFACE_CHECK_MILLIS has passed since the browse began.
            if (now() - lookedAtInterfaces < INTERFACE_CHECK_MILLIS) return
            lookedAtInterfaces = now()
            if (transport.refresh()) {
                // Interfaces changed: ask everything again from scratch.
                asking.clear()
            }
        }

        // --- Learning -------------------------------------------------------

        fun learn(records: List<DnsRecord>) {
            val millis = now()

            // A goodbye (TTL 0) is kept for GOODBYE_MILLIS; other TTLs are capped at MAX_TTL.
            fun learnUntil(record: DnsRecord): Long =
                millis + if (record.ttl == 0) GOODBYE_MILLIS else record.ttl.coerceAtMost(MAX_TTL) * 1000L

            // Only instances of the type being browsed may enter, and no more
            // than MAX_INSTANCES of them.
            for (record in records) {
                val pointer = record.data as? DnsData.Pointer ?: continue
                if (record.name != serviceType ||
                    DnsName(pointer.target.labels.drop(1)) != serviceType  // an instance directly under our type
                ) continue
                when {
                    // An instance already held is always updated, so a goodbye or refresh still
                    // lands when MAX_INSTANCES is reached.
                    pointer.target in instances -> Unit
                    // Without this, a goodbye for an instance not held would create an entry that
                    // lapses within GOODBYE_MILLIS and is reported nowhere.
                    record.ttl == 0 -> continue                            // nothing to retract
                    instances.size >= MAX_INSTANCES -> continue
                }
                instances.getOrPut(pointer.target) { Instance(pointer.target, millis) }.pointer =
                    Known(Unit, millis, learnUntil(record))
            }

            // This runs after the pointer pass, so SRV and TXT records arriving in the same
            // message as their pointer are kept.
            for (record in records) {
                val instance = instances[record.name] ?: continue
                when (val data = record.data) {
                    is DnsData.Service -> instance.service = Known(data, millis, learnUntil(record))
                    is DnsData.Text -> instance.text = Known(data, millis, learnUntil(record))
                    else -> {}
                }
            }

            // Only targets of services already held, including those learnt earlier in this same
            // call, may store addresses; unsolicited address records are dropped.
            val wanted = instances.values.mapNotNull { it.service?.value?.target }.toSet()
            for (record in records) {
                val address = record.data as? DnsData.Address ?: continue
                if (record.name !in wanted) continue
                val known = hosts.getOrPut(record.name) { HashMap() }
                // At most MAX_ADDRESSES_PER_HOST addresses are kept per host.
                if (address in known || known.size < MAX_ADDRESSES_PER_HOST) {
                    known[address] = Known(Unit, millis, learnUntil(record))
                }
            }
        }

        // --- Reporting ------------------------------------------------------

        suspend fun report() {
            val millis = now()
            // Iterates a copy because instances are removed inside the loop.
            for (instance in instances.values.toList()) {
                val alive = instance.pointer?.let { it.until > millis } == true
                val service = instance.service?.takeIf { it.until > millis }
                val text = instance.text?.takeIf { it.until > millis }
                val addresses = service?.let { hosts[it.value.target] }
                    ?.filterValues { it.until > millis }?.keys ?: emptySet()
                // An instance counts as resolved only with a live pointer, live SRV and TXT, and
                // at least one live address.
                val resolved = if (alive && service != null && text != null && addresses.isNotEmpty()) {
                    ResolvedService(
                        instanceName = instance.label,
                        addresses = addresses.sortedBy(::text).map(::text),
                        port = service.value.port,
                        txt = TxtRecord.decode(text.value.record),
                    )
                } else null

                // An event goes out only on change: a first resolution, a changed port, TXT or
                // address set, or a loss. An instance never resolved and then forgotten sends a
                // Lost, since null equals null only when it was never reported.
                if (resolved != instance.reported) {
                    instance.reported = resolved
                    emit(resolved?.let(BrowseEvent::Resolved) ?: BrowseEvent.Lost(instance.label))
                }

                // Forget an instance whose pointer lapsed, whose service lapsed
                // after answering, or that never answered within
                // UNRESOLVED_LIMIT_MILLIS.
                val answeredAndWentQuiet = instance.service != null && service == null
                val neverResolved = instance.service == null &&
                    millis - instance.seenAt > UNRESOLVED_LIMIT_MILLIS
                // Removal happens after the event above, so a lapse is reported as Lost before the
                // instance goes.
                if (!alive || answeredAndWentQuiet || neverResolved) instances.remove(instance.name)
            }
            // Only addresses some instance still points at; without this a
            // device with changing names remembers every host it ever saw.
            val referenced = instances.values.mapNotNull { it.service?.value?.target }.toSet()
            // Dropping unreferenced hosts before expired addresses keeps the map bounded by the
            // hosts of at most MAX_INSTANCES services.
            hosts.keys.retainAll(referenced)
            for (known in hosts.values) known.values.removeAll { it.until <= millis }
        }

        private fun text(address: DnsData.Address): String =
            InetAddress.getByAddress(address.bytes).hostAddress

        // --- Asking ---------------------------------------------------------

        private suspend fun ask() {
            val millis = now()
            val questions = ArrayList<DnsQuestion>()
            // Every question still needed, asked this pass or not; backoff
            // state for anything else is dropped.
            val due = HashSet<Pair<DnsName, Int>>()

            fun want(name: DnsName, type: Int, known: Known<*>?, slowest: Long) {
                due += name to type
                // A record still live and not yet at its refresh point needs no question; its
                // backoff is dropped so a later need starts fast again.
                if (known != null && known.until > millis && !known.isRefreshDue(millis)) {
                    asking.remove(name to type)
                    return
                }
                // A new entry has next equal to now, so the first question for a name and type is
                // sent on this pass.
                val backoff = asking.getOrPut(name to type) { Asking(millis, FIRST_INTERVAL_MILLIS) }
                // At most MAX_QUESTIONS per message; the rest wait for a later pass.
                if (millis >= backoff.next && questions.size < MAX_QUESTIONS) {
                    questions += DnsQuestion(name, type)
                    backoff.next = millis + backoff.interval
                    // Intervals double from 1000: 1000, 2000, 4000, 8000 for instance questions,
                    // and on up to 60000 for the browse question.
                    backoff.interval = (backoff.interval * 2).coerceAtMost(slowest)
                }
            }

            // The browse question has no known record, so it is always wanted and paced only by
            // its backoff.
            want(serviceType, 12 /* PTR */, null, BROWSE_INTERVAL_MILLIS)
            for (instance in instances.values) {
                want(instance.name, 33 /* SRV */, instance.service, REFRESH_INTERVAL_MILLIS)
                want(instance.name, 16 /* TXT */, instance.text, REFRESH_INTERVAL_MILLIS)
                instance.service?.let { service ->
                    val freshest = hosts[service.value.target]?.values?.maxByOrNull { it.until }
                    // One ANY question covers every address record of the host.
                    want(service.value.target, 255 /* ANY */, freshest, REFRESH_INTERVAL_MILLIS)
                }
            }
            // Backoff for names no longer wanted, such as forgotten instances, is discarded here.
            asking.keys.retainAll(due)
            if (questions.isEmpty()) return

            // Known answers (RFC 6762 §7.1) go along only when the browse
            // question itself is asked.
            val knownAnswers = if (questions.none { it.name == serviceType }) emptyList() else
                instances.values.mapNotNull { instance ->
                    val pointer = instance.pointer ?: return@mapNotNull null
                    // Example: a pointer learnt with TTL 120 has 120000 ms of lifetime; with 50000
                    // left it is under half and is left out.
                    val left = pointer.until - millis
                    // Answers with less than half their TTL left are not offered.
                    if (left * 2 < pointer.until - pointer.from) return@mapNotNull null
                    // The remaining TTL is rounded down to whole seconds.
                    DnsRecord(serviceType, DnsData.Pointer(instance.name), (left / 1000).toInt())
                }.take(MAX_KNOWN_ANSWERS)

            val message = DnsMessage(false, questions, knownAnswers).encode()
            transport.send { message }
        }
    }

    private companion object {
        // Pause between passes of the asking loop.
        val TICK: Duration = 200.toDuration(DurationUnit.MILLISECONDS)

        // Bounds of the random pause before the first question.
        const val FIRST_QUESTION_MIN_MILLIS = 20L
        const val FIRST_QUESTION_MAX_MILLIS = 120L

        // Retry intervals start at a second and double up to a limit: this
        // one for the browse question.
        const val FIRST_INTERVAL_MILLIS = 1_000L
        const val BROWSE_INTERVAL_MILLIS = 60_000L

        // Limit for instance and host questions; known answers are asked
        // again once REFRESH_AT_PERCENT of their TTL has passed.
        const val REFRESH_INTERVAL_MILLIS = 8_000L
        const val REFRESH_AT_PERCENT = 80

        // How often interfaces coming and going are looked for.
        const val INTERFACE_CHECK_MILLIS = 5_000L

        // How long a goodbye (TTL 0) record is kept.
        const val GOODBYE_MILLIS = 1_000L

        // Longest TTL honoured, in seconds.
        const val MAX_TTL = 9_000

        // Caps on the state kept per browse.
        const val MAX_INSTANCES = 256
        const val MAX_ADDRESSES_PER_HOST = 16

        // Caps on the size of one outgoing message.
        const val MAX_QUESTIONS = 30
        const val MAX_KNOWN_ANSWERS = 12

        // How long an instance may stay without a service record before it
        // is forgotten.
        const val UNRESOLVED_LIMIT_MILLIS = 30_000L
    }
}
