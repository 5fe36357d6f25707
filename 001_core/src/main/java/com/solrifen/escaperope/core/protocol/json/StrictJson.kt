package com.solrifen.escaperope.core.protocol.json

import java.nio.charset.CharacterCodingException

/**
 * The one door the JSON control messages come through.
 *
 * It rejects, rather than guesses, on everything the control protocol has no
 * use for: leading zeros, `01`, `+1`, bare dots, NaN/Infinity, trailing
 * commas, comments, unquoted keys, single quotes, duplicate keys, invalid
 * UTF-8, unpaired surrogates, control characters inside strings, unknown
 * escapes, nesting deeper than [MAX_DEPTH], and any of it wrapped in a
 * JSON-P callback.
 */
object StrictJson {
    /** Nesting deeper than this is rejected. */
    const val MAX_DEPTH: Int = 8

    private const val WHITESPACE: String = " \t\n\r"

    /**
     * Reads one strict JSON object.
     *
     * The bytes must be valid UTF-8; anything else is a violation.
     */
    fun readObject(bytes: ByteArray): JsonValue.Object {
        val text =
            try {
                // With throwOnInvalidSequence set, malformed bytes throw instead of becoming
                // U+FFFD, so a damaged message cannot decode into different text.
                bytes.decodeToString(throwOnInvalidSequence = true)
            } catch (_: CharacterCodingException) {
                violation("invalid UTF-8")
            }
        return Reader(text).document()
    }

    /** One parse. Created per message and thrown away. */
    private class Reader(private val text: String) {
        private var position = 0

        /** A document is one object surrounded by whitespace and nothing else. */
        fun document(): JsonValue.Object {
            skipWhitespace()
            // Only an object may be the root; a bare array, string or number is refused here.
            if (peek() != '{') violation("not a JSON object")
            val root = readObject(depth = 1)
            skipWhitespace()
            // Anything left after the root object, including a second object, is rejected.
            if (position != text.length) violation("content after the object")
            return root
        }

        private fun readValue(depth: Int): JsonValue =
            when (peek()) {
                '{' -> readObject(child(depth))
                '[' -> readArray(child(depth))
                '"' -> JsonValue.Text(readString())
                't' -> literal("true", JsonValue.Bool(true))
                'f' -> literal("false", JsonValue.Bool(false))
                'n' -> literal("null", JsonValue.Null)
                '-', in '0'..'9' -> readNumber()
                else -> violation("unexpected character")
            }

        /** The message's own object is depth 1; values nested inside it are 2 and up. */
        private fun child(depth: Int): Int =
            if (depth < MAX_DEPTH) depth + 1 else violation("nesting deeper than $MAX_DEPTH")

        private fun readObject(depth: Int): JsonValue.Object {
            position++ // '{'
            val members = LinkedHashMap<String, JsonValue>()
            skipWhitespace()
            if (consumeIf('}')) return JsonValue.Object(members)
            while (true) {
                skipWhitespace()
                // A key must be a quoted string, which also rejects a trailing comma before '}'.
                if (peek() != '"') violation("expected a key")
                val key = readString()
                skipWhitespace()
                expect(':')
                skipWhitespace()
                // A repeated key is ambiguous: which value is the one the
                // field named? Reject it rather than let last-wins pick.
                if (members.put(key, readValue(depth)) != null) violation("duplicate key")
                skipWhitespace()
                if (consumeIf('}')) return JsonValue.Object(members)
                expect(',')
            }
        }

        private fun readArray(depth: Int): JsonValue.Array {
            position++ // '['
            val items = ArrayList<JsonValue>()
            skipWhitespace()
            if (consumeIf(']')) return JsonValue.Array(items)
            while (true) {
                skipWhitespace()
                // readValue rejects ']' as unexpected, so "[1,]" fails here rather than passing as
                // a trailing comma.
                items += readValue(depth)
                skipWhitespace()
                if (consumeIf(']')) return JsonValue.Array(items)
                expect(',')
            }
        }

        private fun readString(): String {
            position++ // opening quote
            val out = StringBuilder()
            while (true) {
                when (val c = next()) {
                    '"' -> break
                    '\\' -> out.append(readEscape())
                    // Raw control characters must arrive escaped.
                    else ->
                        if (c.code < 0x20) {
                            violation("control character in a string")
                        } else {
                            out.append(c)
                        }
                }
            }
            val decoded = out.toString()
            // \u escapes can produce lone surrogates. Scan the finished
            // value for them rather than thread a flag through every escape.
            if (!decoded.isWellFormedUtf16()) violation("unpaired surrogate")
            return decoded
        }

        private fun readEscape(): Char =
            when (next()) {
                '"' -> '"'
                '\\' -> '\\'
                '/' -> '/'
                'b' -> '\b'
                'f' -> '\u000C'
                'n' -> '\n'
                'r' -> '\r'
                't' -> '\t'
                'u' -> {
                    var code = 0
                    // Four hex digits build one UTF-16 code unit, e.g. "00e9" gives 0*16+0, then
                    // 0*16+14, then 14*16+9 = 233, which is 'é'.
                    repeat(4) { code = code * 16 + hexDigit(next()) }
                    // A surrogate half is accepted here on its own; the pair check happens once
                    // the whole string is read.
                    Char(code)
                }
                else -> violation("unknown escape")
            }

        private fun hexDigit(c: Char): Int =
            when (c) {
                in '0'..'9' -> c - '0'
                in 'a'..'f' -> c - 'a' + 10
                in 'A'..'F' -> c - 'A' + 10
                else -> violation("bad \\u escape")
            }

        private fun readNumber(): JsonValue.Number {
            val start = position
            consumeIf('-')
            // A leading zero ends the integer part: "01" would be the number
            // 0 followed by the number 1, which is not a valid value here.
            if (!consumeIf('0')) digits()
            // A dot must be followed by at least one digit, so "1." fails in digits().
            if (consumeIf('.')) digits()
            if (consumeIf('e') || consumeIf('E')) {
                // The exponent sign is optional and at most one of '+' or '-' is taken.
                if (!consumeIf('+')) consumeIf('-')
                digits()
            }
            // The raw text is kept rather than converted, so no precision is lost and range checks
            // fall to whoever reads the value.
            val raw = text.substring(start, position)
            return JsonValue.Number(raw)
        }

        private fun digits() {
            val start = position
            while (position < text.length && text[position] in '0'..'9') position++
            if (position == start) violation("malformed number")
        }

        private fun literal(
            word: String,
            value: JsonValue,
        ): JsonValue {
            // Matches the whole word, so "tru" or "nul" is rejected; text straight after the word
            // is left for the caller to reject.
            if (!text.startsWith(word, position)) violation("unexpected character")
            position += word.length
            return value
        }

        private fun skipWhitespace() {
            // Whitespace between tokens is legal JSON.
            while (position < text.length && text[position] in WHITESPACE) position++
        }

        /**
         * Running out of input anywhere, including inside a string or escape, is reported as an
         * unexpected end.
         */
        private fun peek(): Char = if (position < text.length) text[position] else violation("unexpected end")

        private fun next(): Char = peek().also { position++ }

        private fun expect(c: Char) {
            if (next() != c) violation("expected '$c'")
        }

        /**
         * Returns false at the end of input rather than failing, so optional tokens can be probed
         * safely.
         */
        private fun consumeIf(c: Char): Boolean = (position < text.length && text[position] == c).also { if (it) position++ }
    }
}

/** Whether every surrogate half has its partner. */
fun String.isWellFormedUtf16(): Boolean {
    var index = 0
    while (index < length) {
        val c = get(index)
        when {
            c.isHighSurrogate() -> {
                // A high surrogate must be followed at once by a low one; the pair is then stepped
                // over as a unit.
                if (index + 1 >= length || !get(index + 1).isLowSurrogate()) return false
                index++
            }

            // A low surrogate reached here had no high surrogate before it, so it stands alone.
            c.isLowSurrogate() -> return false
        }
        index++
    }
    return true
}
