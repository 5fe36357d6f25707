package com.solrifen.escaperope.shared.identity

/** The identity secret could not be read or written. */
class SecretStoreException(message: String, cause: Throwable?) : Exception(message, cause)
