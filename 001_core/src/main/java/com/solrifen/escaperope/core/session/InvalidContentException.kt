package com.solrifen.escaperope.core.session

/** Signals that received content is not valid. */
class InvalidContentException(message: String) : Exception(message)
