package com.solrifen.escaperope.shared.discovery

/** A packet: the four tables together with the bit that says which side of the conversation it is on. */
class DnsMessage(
    val isResponse: Boolean,
    val questions: List<DnsQuestion> = emptyList(),
    val answers: List<DnsRecord> = emptyList(),
    val authorities: List<DnsRecord> = emptyList(),
    val additionals: List<DnsRecord> = emptyList(),
) {
    /** Names are written out in full, without compression. */
    fun encode(): ByteArray {
        val out = Writer()
        // The message ID is always zero.
        out.u16(0)
        out.u16(if (isResponse) RESPONSE_FLAGS else 0)
        out.u16(questions.size)
        out.u16(answers.size)
        out.u16(authorities.size)
        out.u16(additionals.size)
        for (question in questions) {
            out.name(question.name)
            out.u16(question.type)
            out.u16(CLASS_INTERNET)
        }
        for (record in answers + authorities + additionals) {
            out.name(record.name)
            out.u16(record.data.type)
            // The top bit of the class marks a unique record.
            out.u16(if (record.unique) CLASS_INTERNET or TOP_BIT else CLASS_INTERNET)
            out.u32(record.ttl)
            val data = Writer()
            when (val content = record.data) {
                is DnsData.Pointer -> data.name(content.target)
                is DnsData.Service -> {
                    // Priority and weight are always written as zero; only the port and target
                    // carry meaning.
                    data.u16(0); data.u16(0); data.u16(content.port)
                    data.name(content.target)
                }
                is DnsData.Text ->
                    // An empty record is written as a single empty character string.
                    data.bytes(if (content.record.isEmpty()) byteArrayOf(0) else content.record)
                is DnsData.Address -> data.bytes(content.bytes)
            }
            // RDLENGTH has to come before the data, so the data is built in its own writer first
            // to learn its size.
            out.u16(data.size)
            out.bytes(data.toByteArray())
        }
        return out.toByteArray()
    }

    companion object {
        private const val RESPONSE_FLAGS = 0x8400 // QR + authoritative

        private const val RESPONSE_BIT = 0x8000

        /** The opcode bits; only standard queries (opcode 0) are accepted. */
        private const val OPCODE_MASK = 0x7800

        private const val CLASS_INTERNET = 1

        private const val TOP_BIT = 0x8000

        private const val MAX_LABEL = 63

        /** Wire size of a name's labels, length bytes included. */
        private const val MAX_NAME = 255

        /** How many records to follow at all, whatever the header claims. */
        private const val MAX_RECORDS = 512

        /** Null for anything that is not a well-formed message. */
        fun decode(packet: ByteArray): DnsMessage? = try {
            Reader(packet).message()
        } catch (_: Malformed) {
            null
        }

        private class Malformed : Exception()

        private class Writer {
            private var buffer = ByteArray(512)
            var size = 0
                private set

            fun bytes(bytes: ByteArray) {
                if (size + bytes.size > buffer.size)
                    // Growth at least doubles, and is larger when one write alone needs more room.
                    buffer = buffer.copyOf(maxOf(buffer.size * 2, size + bytes.size))
                bytes.copyInto(buffer, size)
                size += bytes.size
            }

            fun u8(value: Int) = bytes(byteArrayOf(value.toByte()))

            /**
             * Only the low 16 bits of the value are written.
             */
            fun u16(value: Int) = bytes(byteArrayOf((value shr 8).toByte(), value.toByte()))

            fun u32(value: Int) {
                // Shifting with ushr keeps the top half unsigned, so a negative TTL still goes out
                // as its 32-bit pattern.
                u16(value ushr 16)
                u16(value and 0xFFFF)
            }

            fun name(name: DnsName) {
                for (label in name.labels) {
                    val encoded = label.encodeToByteArray()
                    // A label is 1 to 63 bytes; the top two bits of a length byte mark pointers.
                    require(encoded.size in 1..MAX_LABEL) {
                        "not a DNS label: \"$label\""
                    }
                    u8(encoded.size)
                    bytes(encoded)
                }
                u8(0)
            }

            fun toByteArray(): ByteArray = buffer.copyOf(size)
        }

        private class Reader(private val packet: ByteArray) {
            private var position = 0

            private fun u8(): Int {
                if (position >= packet.size) throw Malformed()
                return packet[position++].toInt() and 0xFF
            }

            /**
             * Reads the high byte first, following network byte order.
             */
            private fun u16() = (u8() shl 8) or u8()

            private fun u32(): Long = (u16().toLong() shl 16) or u16().toLong()

            fun message(): DnsMessage {
                u16()
                val flags = u16()
                // Only standard queries and their responses are accepted.
                if (flags and OPCODE_MASK != 0) throw Malformed()
                // Declared counts beyond MAX_RECORDS are rejected before anything is read.
                val counts = List(4) { u16() }
                if (counts.sum() > MAX_RECORDS) throw Malformed()
                // The class of a question is read and discarded.
                val questions = List(counts[0]) { val q = DnsQuestion(name(), u16()); u16(); q }
                // Every section is read in full even when the records are dropped, since the next
                // section starts only where these records end.
                val sections = counts.drop(1).map { count -> (0 until count).mapNotNull { record() } }
                return DnsMessage(
                    isResponse = flags and RESPONSE_BIT != 0,
                    questions = questions,
                    answers = sections[0],
                    authorities = sections[1],
                    additionals = sections[2],
                )
            }

            private fun record(): DnsRecord? {
                val name = name()
                val type = u16()
                val recordClass = u16()
                // TTL is a 32-bit unsigned field; values above Int.MAX_VALUE are clamped rather
                // than turning negative, for example 0xFFFFFFFF becomes 2147483647.
                val ttl = u32().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                val length = u16()
                val end = position + length
                // A length reaching past the packet is rejected, not cut short.
                if (end > packet.size) throw Malformed()
                val data = when (type) {
                    1 -> if (length == 4) DnsData.Address(packet.copyOfRange(position, end)) else null
                    12 -> DnsData.Pointer(name())
                    16 -> DnsData.Text(packet.copyOfRange(position, end))
                    28 -> if (length == 16) DnsData.Address(packet.copyOfRange(position, end)) else null
                    33 -> {
                        u16() // priority
                        u16() // weight
                        val port = u16()
                        DnsData.Service(name(), port)
                    }
                    // Not a kind this program makes. Its bytes are stepped over
                    // without being read, which is the point of carrying the length.
                    else -> null
                }
                // A name claimed longer than the record holds has walked into the
                // next record.
                if (position > end) throw Malformed()
                // Reading always resumes at the declared end, so a record whose data is shorter
                // than its length, or was never read, leaves the reader at the next record.
                position = end
                // Only class IN records are kept; the top bit is the unique flag.
                if (recordClass and TOP_BIT.inv() != CLASS_INTERNET) return null
                return data?.let { DnsRecord(name, it, ttl, recordClass and TOP_BIT != 0) }
            }

            private fun name(): DnsName {
                val labels = ArrayList<String>()
                var at = position
                var returnTo = -1
                // Pointers may only lead to lower offsets; anything else would let
                // a name loop rather than grow.
                var limit = at
                var total = 0
                while (true) {
                    if (at >= packet.size) throw Malformed()
                    val length = packet[at].toInt() and 0xFF
                    if (length == 0) {
                        at++
                        break
                    }
                    if (length and 0xC0 == 0xC0) {
                        if (at + 1 >= packet.size) throw Malformed()
                        val target = ((length and 0x3F) shl 8) or (packet[at + 1].toInt() and 0xFF)
                        // Each jump must land below the previous one, so the offsets strictly fall
                        // and a chain of pointers always ends.
                        if (target >= limit) throw Malformed()
                        if (returnTo < 0) returnTo = at + 2
                        limit = target
                        at = target
                        continue
                    }
                    if (length > MAX_LABEL) throw Malformed()
                    if (at + 1 + length > packet.size) throw Malformed()
                    total += length + 1
                    // The count includes each length byte but not the closing zero, so four labels
                    // of 63 bytes reach 256 and are rejected.
                    if (total > MAX_NAME) throw Malformed()
                    labels.add(packet.decodeToString(at + 1, at + 1 + length))
                    at += 1 + length
                }
                // After a pointer the name ends two bytes past the first pointer, not where the
                // followed labels ended.
                position = if (returnTo >= 0) returnTo else at
                return DnsName(labels)
            }
        }
    }
}
