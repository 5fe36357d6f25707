package com.solrifen.escaperope.core.protocol.json

import com.solrifen.escaperope.core.protocol.ProtocolLimits

/**
 * The JSON grammar, reduced to the shapes a message of this protocol can contain. Numbers are held as the
 * token text till a field asks for one.
 */
public sealed interface JsonValue {
    public class Object(public val members: Map<String, JsonValue>) : JsonValue
    public class Array(public val items: List<JsonValue>) : JsonValue
    public class Text(public val value: String) : JsonValue

    /** [token] is the exact JSON number spelling, unvalidated against any particular field type. */
    public class Number(public val token: String) : JsonValue {
        /**
         * The token as an integer, if it is bare decimal digits without a leading zero and its value is
         * at most 2^53-1; otherwise `null`.
         */
        public fun safeIntegerOrNull(): Long? {
            // Digits only, and a leading 0 is allowed just for the single token "0", matching
            // JSON's integer grammar.
            val bareDecimal =
                token.all { it in '0'..'9' } && (token.length == 1 || token[0] != '0')
            // The length check runs before toLong so an overly long digit run cannot overflow
            // Long.
            if (!bareDecimal || token.length > MAX_SAFE_INTEGER_DIGITS) return null
            val value = token.toLong()
            // 16 digits can still exceed 2^53-1, e.g. 9007199254740992, so the value is bounded as
            // well.
            return value.takeIf { it <= ProtocolLimits.MAX_SAFE_INTEGER }
        }
    }

    public class Bool(public val value: Boolean) : JsonValue

    public data object Null : JsonValue

    public companion object {
        /** The number of decimal digits in 2^53 - 1. */
        public const val MAX_SAFE_INTEGER_DIGITS: Int = 16
    }
}

internal fun violation(detail: String): Nothing = throw JsonViolation(detail)
