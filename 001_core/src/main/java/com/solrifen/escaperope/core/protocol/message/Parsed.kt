package com.solrifen.escaperope.core.protocol.message

/**
 * The outcome of parsing.
 *
 * - [Valid] — a structurally well-formed value.
 * - [Declined] — well-formed but not supported, with the [DeclineReason].
 * - [Fatal] — malformed, with a detail message.
 */
sealed interface Parsed<out T> {
    /**
     * Valid, Declined and Fatal are the only cases, so a `when` over a Parsed value needs no else
     * branch.
     */
    data class Valid<T>(val value: T) : Parsed<T>
    data class Declined(val reason: DeclineReason) : Parsed<Nothing>
    data class Fatal(val detail: String) : Parsed<Nothing>
}
