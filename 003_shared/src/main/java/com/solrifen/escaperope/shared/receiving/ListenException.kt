package com.solrifen.escaperope.shared.receiving

/** Listening could not start; [cause] is the socket failure. */
class ListenException(message: String, cause: Throwable? = null) : Exception(message, cause)
