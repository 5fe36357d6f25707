package com.solrifen.escaperope.core.channel

import java.io.IOException

/** The connection broke, was closed, or ended where it must not. */
public class ConnectionLostException(message: String, cause: Throwable? = null) : IOException(message, cause)
