package com.solrifen.escaperope.shared.discovery

import com.solrifen.escaperope.core.discovery.Advertisement
import com.solrifen.escaperope.core.discovery.DiscoveryException
import com.solrifen.escaperope.core.discovery.ServiceAdvertiser
import com.solrifen.escaperope.core.discovery.TxtRecord
import java.io.IOException
import kotlin.random.Random
import kotlin.text.toHexString
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Advertises the service over multicast DNS: probes for the instance name, announces it,
 * then keeps answering queries and following interface changes until it is cancelled.
 */
class MdnsServiceAdvertiser internal constructor(
    private val transports: MdnsTransportFactory,
    private val random: Random,
    private val clock: TimeSource.WithComparableMarks,
    private val dispatcher: CoroutineDispatcher?,
) : ServiceAdvertiser {

    /**
     * Advertises over UDP multicast, on a view of the default dispatcher that runs one
     * coroutine at a time.
     */
    constructor() : this(
        transports = { UdpMdnsTransport() },
        random = Random.Default,
        clock = TimeSource.Monotonic,
        dispatcher = Dispatchers.Default.limitedParallelism(1),
    )

    // Never returns normally; fails with DiscoveryException when multicast DNS is not
    // available or stops working.
    override suspend fun advertise(advertisement: Advertisement): Nothing =
        if (dispatcher == null) advertiseHere(advertisement)
        else withContext(dispatcher) { advertiseHere(advertisement) }

    private suspend fun advertiseHere(advertisement: Advertisement): Nothing {
        val transport = try {
            transports.open()
        } catch (error: IOException) {
            // Failing to open the transport and failing later both end up as DiscoveryException,
            // keeping the cause. The transport is closed only if it was opened.
            throw DiscoveryException("multicast DNS is not available: ${error.message}", error)
        }

        try {
            Advertising(transport, advertisement).run()
        } catch (error: IOException) {
            throw DiscoveryException("the service can no longer be advertised: ${error.message}", error)
        } finally {
            transport.close()
        }
    }

    private inner class Advertising(
        private val transport: MdnsTransport,
        private val advertisement: Advertisement,
    ) {
        private val serviceType = DnsName.of("${advertisement.serviceType}.local")

        // A random name for this host, which the address records are attached to
        private val host = DnsName(
            listOf("escaperope-${random.nextBytes(HOST_ID_BYTES).toHexString()}", "local"),
        )

        private val text = DnsData.Text(TxtRecord.encode(advertisement.txt))
        private val service = DnsData.Service(host, advertisement.port)

        // Keeps probes and responses from being sent at the same time
        private val sending = Mutex()
        private val start = clock.markNow()
        /**
         * This maps each record to the time it was last sent, in milliseconds since start. It is
         * only read and written while sending is held.
         */
        private val lastAnswered = HashMap<DnsRecord, Long>()

        // The name currently advertised under; renamed when probing finds it taken
        private var instance = serviceType.child(advertisement.instanceName)
        /**
         * This counts the names tried. The first rename gives the suffix " (2)".
         */
        private var attempt = 1

        suspend fun run(): Nothing = coroutineScope {
            val answering = launch {
                while (true) {
                    // A receive that yields null, or a message that cannot be parsed, is skipped
                    // without ending the answering loop.
                    val message = DnsMessage.decode(transport.receive() ?: continue) ?: continue
                    if (message.isResponse) noticeConflict(message.answers) else answer(message)
                }
            }
            try {
                keepAdvertised()
            } finally {
                // The answering coroutine is cancelled here, so that coroutineScope can finish
                // when keepAdvertised throws, for example with an IOException from sending.
                answering.cancel()
                // A claimed name is withdrawn with goodbyes (TTL 0) before the transport closes,
                // even while being cancelled, for at most GOODBYE_LIMIT.
                if (claimed) withContext(NonCancellable) { withTimeoutOrNull(GOODBYE_LIMIT) { respond(answers = { records(it) { 0 } }) } }
            }
        }

        private var claimed = false
        private var conflict = false

        private suspend fun keepAdvertised(): Nothing {
            claim()
            announce()

            // Re-claims under a new name after a conflict; otherwise checks the interfaces
            // every WATCH_INTERVAL
            while (true) {
                // The conflict flag is set by the answering coroutine. It is only read here
                // between watch checks, so a conflict after claiming is acted on within one
                // WATCH_INTERVAL.
                if (conflict) {
                    rename()
                    claim()
                    announce()
                    // The loop goes back to the conflict check without waiting, since claim may
                    // have reset the flag.
                    continue
                }
                delay(WATCH_INTERVAL)
                followInterfaces()
            }
        }

        /**
         * Keeps the advertised addresses in step with the interfaces, as they come and go.
         */
        private suspend fun followInterfaces() {
            // The addresses have to be read before refresh, because refresh replaces the links.
            val before = transport.links.flatMap { it.ipv4 + it.ipv6 }.map { DnsData.Address(it) }

            // Nothing more to do unless the links changed
            if (!transport.refresh()) return

            val after = transport.links.flatMap { it.ipv4 + it.ipv6 }.map { DnsData.Address(it) }
            // An address is only withdrawn when it is on no link at all after the refresh.
            val gone = before - after.toSet()

            // Addresses that have gone are withdrawn with goodbyes (TTL 0)
            if (gone.isNotEmpty()) {
                respond(answers = { gone.map { DnsRecord(host, it, ttl = 0, unique = true) } })
            }

            announce()
        }

        private suspend fun claim() {
            while (true) {
                // Both flags are reset before each round, so a conflict seen under the previous
                // name does not carry over to the new one.
                claimed = false
                conflict = false

                delay(random.nextLong(PROBE_SPREAD_MILLIS).milliseconds)

                repeat(PROBES) {
                    // A conflict stops any further probes in this round, and the loop below
                    // renames and probes again after a new random delay.
                    if (conflict) return@repeat

                    val question = DnsMessage(
                        isResponse = false,
                        questions = listOf(DnsQuestion(instance, type = 255)), // ANY
                        authorities = listOf(DnsRecord(instance, service, SHORT_TTL)),
                    ).encode()

                    // The probe is the same for every link; the lock keeps it from going out in
                    // the middle of a response.
                    sending.withLock { transport.send { question } }

                    delay(PROBE_INTERVAL)
                }

                if (!conflict) {
                    claimed = true
                    return
                }
                rename()
            }
        }

        private fun rename() {
            attempt += 1
            val suffix = " ($attempt)"

            // DNS labels are at most 63 bytes
            var base = advertisement.instanceName
            // The suffix is counted in characters, which matches bytes because it holds only
            // ASCII. The base is counted in UTF-8 bytes, so a multi-byte character may have to be
            // dropped whole. For example, a 70-byte name with " (2)" is cut to 59 bytes.
            while (base.encodeToByteArray().size + suffix.length > MAX_LABEL_BYTES) {
                base = base.dropLast(1)
            }

            instance = serviceType.child(base + suffix)
        }

        private suspend fun announce() {
            repeat(ANNOUNCEMENTS) { round ->
                if (round > 0) delay(ANNOUNCE_INTERVAL)
                respond(answers = ::records)
            }
        }

        // Every record this advertiser answers with on a link; ttlOf can replace the TTLs
        fun records(link: MdnsLink, ttlOf: (Int) -> Int = { it }): List<DnsRecord> = buildList {
            add(DnsRecord(serviceType, DnsData.Pointer(instance), ttlOf(LONG_TTL)))
            add(DnsRecord(instance, service, ttlOf(SHORT_TTL), unique = true))
            add(DnsRecord(instance, text, ttlOf(LONG_TTL), unique = true))

            for (address in link.ipv4 + link.ipv6) add(DnsRecord(host, DnsData.Address(address), ttlOf(SHORT_TTL), unique = true))
        }

        /**
         * Marks a conflict when another host answers for this instance name with a
         * different SRV record. Goodbyes (TTL 0) do not count.
         */
        fun noticeConflict(records: List<DnsRecord>) {
            val theirs = records.any {
                // Records from our own announcements carry the same SRV data and so never count as
                // a conflict.
                it.name == instance && it.ttl > 0 && it.data is DnsData.Service && it.data != service
            }
            if (theirs) conflict = true
        }

        // Before the name is claimed, only competing probes are looked at; afterwards
        // queries for this service are answered
        private suspend fun answer(query: DnsMessage) {
            if (!claimed) {
                val theirs = query.authorities.firstOrNull {
                    it.name == instance && it.data is DnsData.Service && it.data != service
                }
                if (theirs != null) {
                    // Only a competing probe that sorts after ours makes this host give up the
                    // name and rename; the other host does the same comparison and keeps probing.
                    if (sortsAfter(theirs.data as DnsData.Service, service)) conflict = true
                }
                return
            }

            val wanted = HashSet<Int>()
            for (question in query.questions) {
                val all = question.type == 255 // ANY
                when (question.name) {
                    serviceType -> if (all || question.type == 12) wanted.add(12) // PTR
                    instance -> {
                        if (all || question.type == 33) wanted.add(33) // SRV
                        if (all || question.type == 16) wanted.add(16) // TXT
                    }
                    host -> {
                        if (all || question.type == 1) wanted.add(1) // A
                        if (all || question.type == 28) wanted.add(28) // AAAA
                    }
                }
            }

            // A questioner that already knows this instance does not want it said again
            if (query.answers.any { it.name == serviceType && it.data == DnsData.Pointer(instance) && it.ttl > LONG_TTL / 2 }) {
                wanted.remove(12)
            }

            if (wanted.isEmpty()) return

            // A query carrying authorities is a probe: it is answered at once and without the
            // repeat limit. Other queries are answered after a short random delay
            val defending = query.authorities.isNotEmpty()
            // Plain queries are answered after a random 20 to 120 ms; nextLong leaves out the
            // upper bound.
            if (!defending) delay(random.nextLong(ANSWER_DELAY_MIN_MILLIS, ANSWER_DELAY_MAX_MILLIS).milliseconds)

            // The extra records go along only when PTR or SRV was asked for. The PTR itself is
            // never an additional.
            val withTheRest = wanted.contains(12) || wanted.contains(33)

            respond(
                defending = defending,
                answers = { records(it).filter { record -> record.data.type in wanted } },

                // The remaining records go along as additionals, so one message is enough to
                // reach the service
                additionals = {
                    if (withTheRest) records(it).filter { record -> record.data.type !in wanted && record.data.type != 12 }
                    else emptyList()
                },
            )
        }

        /**
         * Whether [theirs] sorts after [ours] in the tie-break between simultaneous probes,
         * comparing the encoded records byte by byte, so that exactly one of two hosts
         * probing for the same name gives it up.
         */
        private fun sortsAfter(theirs: DnsData.Service, ours: DnsData.Service): Boolean {
            // Both records are encoded in the same message shape, so any difference between the
            // two byte arrays lies in the SRV data. The first byte that differs decides, compared
            // as unsigned values.
            val theirBytes = DnsMessage(isResponse = true, answers = listOf(DnsRecord(instance, theirs, 0))).encode()
            val ourBytes = DnsMessage(isResponse = true, answers = listOf(DnsRecord(instance, ours, 0))).encode()

            val size = minOf(theirBytes.size, ourBytes.size)

            for (i in 0 until size) {
                val a = theirBytes[i].toInt() and 0xff
                val b = ourBytes[i].toInt() and 0xff
                if (a != b) return a > b
            }

            // When one encoding is a prefix of the other, the longer one sorts after.
            return theirBytes.size > ourBytes.size
        }

        private suspend fun respond(
            defending: Boolean = false,
            answers: (MdnsLink) -> List<DnsRecord>,
            additionals: (MdnsLink) -> List<DnsRecord> = { emptyList() },
        ) {
            sending.withLock {
                val now = start.elapsedNow().inWholeMilliseconds
                val sent = HashSet<DnsRecord>()

                transport.send { link ->
                    // Records sent within the last second are left out, unless defending the
                    // name or saying goodbye; a link with nothing left gets no message
                    val fresh = answers(link).filter { defending || it.ttl == 0 || now - (lastAnswered[it] ?: NEVER) >= MIN_REPEAT_MILLIS }
                    if (fresh.isEmpty()) return@send null

                    sent.addAll(fresh)

                    DnsMessage(
                        isResponse = true,
                        answers = fresh,
                        additionals = additionals(link),
                    ).encode()
                }

                // The times are stored only after every link has been sent to, so a record that
                // goes out on several links is judged fresh on each of them.
                for (record in sent) lastAnswered[record] = now
            }
        }
    }

    private companion object {
        const val HOST_ID_BYTES = 6
        /**
         * 63, the largest length a DNS label can have.
         */
        const val MAX_LABEL_BYTES = 0x3f

        /** How many probes and announcements are sent. */
        const val PROBES = 3
        const val ANNOUNCEMENTS = 2
        val PROBE_INTERVAL = 250.milliseconds
        val ANNOUNCE_INTERVAL = 1.seconds

        /**
         * How often to check whether the interfaces this is advertised under are still the
         * same ones.
         */
        val WATCH_INTERVAL = 5.seconds

        val GOODBYE_LIMIT = 2.seconds

        /** Upper bound of the random delay before the first probe. */
        const val PROBE_SPREAD_MILLIS = 250L

        /** Bounds of the random delay before answering an ordinary query. */
        const val ANSWER_DELAY_MIN_MILLIS = 20L
        const val ANSWER_DELAY_MAX_MILLIS = 120L

        /** How long after sending a record it is not sent again in answer to a query. */
        const val MIN_REPEAT_MILLIS = 1000L

        // TTLs in seconds: the short one for host-bound records, the long one for the rest
        const val SHORT_TTL = 120
        /**
         * 4500 seconds, which is 75 minutes.
         */
        const val LONG_TTL = 75 * 60

        // Stands in for a record never having been sent
        const val NEVER = Long.MIN_VALUE / 2
    }
}
