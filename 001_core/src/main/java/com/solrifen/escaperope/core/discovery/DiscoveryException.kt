package com.solrifen.escaperope.core.discovery

/** Discovery (advertising or browsing) is not available or stopped working; [cause] tells why. */
class DiscoveryException(message: String, cause: Throwable? = null) : Exception(message, cause)
