/*
 * Writes one JSON object's members into a shared StringBuilder, one key and value per call, with
 * commas placed from the writer's own empty flag. Nested objects reuse the same builder through
 * fresh writers, so text stays in call order, and member calls only form a complete object when
 * made inside wrap.
 */
package com.solrifen.escaperope.core.protocol.json

/** Writes one object, member by member, with the type of each value carved into the call. */
public class JsonObjectWriter internal constructor(private val out: StringBuilder) {
    private var empty = true

    public fun text(name: String, value: String) {
        key(name)
        out.appendJsonString(value)
    }

    public fun textIfPresent(name: String, value: String?) {
        if (value != null) text(name, value)
    }

    public fun integer(name: String, value: Long) {
        // Below 2^53, the range every IEEE double carries exactly.
        require(value in 0 until 9_007_199_254_740_992L) { "$name is outside the range JSON can carry safely" }
        key(name)
        out.append(value)
    }

    public fun integerIfPresent(name: String, value: Long?) {
        if (value != null) integer(name, value)
    }

    public fun flag(name: String, value: Boolean) {
        key(name)
        out.append(value)
    }

    public fun texts(name: String, values: Iterable<String>) {
        key(name)
        out.append('[')
        // An empty iterable still writes the key followed by [].
        values.forEachIndexed { index, value ->
            if (index > 0) out.append(',')
            out.appendJsonString(value)
        }
        out.append(']')
    }

    public fun <T> objects(name: String, values: Iterable<T>, write: JsonObjectWriter.(T) -> Unit) {
        key(name)
        out.append('[')
        values.forEachIndexed { index, value ->
            if (index > 0) out.append(',')
            // A fresh writer per element starts with its own empty flag, so commas inside one
            // element never depend on the outer object or earlier elements.
            JsonObjectWriter(out).wrap { write(value) }
        }
        out.append(']')
    }

    public fun wrap(write: JsonObjectWriter.() -> Unit) {
        out.append('{')
        write()
        out.append('}')
    }

    private fun key(name: String) {
        // A comma goes before every key but the first, so text("a", …) then flag("b", true) gives
        // "a":…,"b":true.
        if (!empty) out.append(',')
        empty = false
        out.appendJsonString(name)
        out.append(':')
    }
}
