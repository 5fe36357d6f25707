package com.solrifen.escaperope.core.session

/** Signals that an item being sent could not be read from its source. */
class SourceException(message: String, cause: Throwable? = null) : Exception(message, cause)
