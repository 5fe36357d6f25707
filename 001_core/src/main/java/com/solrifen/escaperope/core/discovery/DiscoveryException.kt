package com.solrifen.escaperope.core.discovery

/** Multicast DNS cannot be used, or stopped working while advertising or browsing. */
class DiscoveryException(message: String, cause: Throwable?) : Exception(message, cause)
