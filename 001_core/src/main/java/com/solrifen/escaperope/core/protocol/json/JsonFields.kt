package com.solrifen.escaperope.core.protocol.json

internal fun JsonValue.Object.text(name: String): String =
    textOrNull(name) ?: violation("missing $name")

/** A field that may be absent. Explicit `null` counts as absent. */
internal fun JsonValue.Object.textOrNull(name: String): String? {
    // Absence and explicit null both return null here, so optional fields never hit a type check.
    val value = present(name) ?: return null
    if (value !is JsonValue.Text) violation("$name is not a string")
    return value.value
}

internal fun JsonValue.Object.integer(name: String): Long =
    integerOrNull(name) ?: violation("missing $name")

/** Same null rule as [textOrNull]: absent and explicit `null` are one acceptable form. */
internal fun JsonValue.Object.integerOrNull(name: String): Long? {
    val value = present(name) ?: return null
    if (value !is JsonValue.Number) violation("$name is not a number")
    // A number token that is fractional, signed, exponent-form, leading-zero or above 2^53-1 is
    // rejected rather than rounded.
    return value.safeIntegerOrNull() ?: violation("$name is not an integer in range")
}

internal fun JsonValue.Object.array(name: String): List<JsonValue> {
    // Unlike text and integer, an array has no optional form: absent or null is a violation.
    val value = present(name) ?: violation("missing $name")
    if (value !is JsonValue.Array) violation("$name is not an array")
    return value.items
}

/** The field's value as it is, without any type check; absent or explicit `null` gives `null`. */
internal fun JsonValue.Object.raw(name: String): JsonValue? = present(name)

/** Present and not the acceptable null form — the shared definition of "there is a value". */
private fun JsonValue.Object.present(name: String): JsonValue? =
    members[name].takeIf { it !is JsonValue.Null }

/**
 * what names the value in the error detail only.
 */
internal fun JsonValue.asObject(what: String): JsonValue.Object =
    this as? JsonValue.Object ?: violation("$what is not an object")

/** A fixed-length lowercase hex digest — wrong length or case is not the canonical form. */
internal fun String.isLowercaseHex(length: Int): Boolean =
    this.length == length && all { it in '0'..'9' || it in 'a'..'f' }
