package com.solrifen.escaperope.core.protocol.json

/**
 * A message failed to yield its protocol type — malformed text, a missing or mistyped field, or a value out
 * of range.
 */
public class JsonViolation(detail: String) : Exception(detail)
