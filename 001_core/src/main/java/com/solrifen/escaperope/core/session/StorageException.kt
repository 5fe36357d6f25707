package com.solrifen.escaperope.core.session

/** Signals that received content could not be stored. */
class StorageException(message: String, cause: Throwable? = null) : Exception(message, cause)
