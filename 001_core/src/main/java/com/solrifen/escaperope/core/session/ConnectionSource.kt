package com.solrifen.escaperope.core.session

/** Produces connections to one peer, one attempt at a time. */
interface ConnectionSource {
    /**
     * Tries to open one. Null means every candidate failed.
     */
    suspend fun next(): InboundConnection?
}
