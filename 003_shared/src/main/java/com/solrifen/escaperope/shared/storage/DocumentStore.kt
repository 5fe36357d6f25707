package com.solrifen.escaperope.shared.storage

/**
 * Named documents, each read and replaced as a whole. Failures surface as
 * [java.io.IOException].
 */
interface DocumentStore {

    /** The document's bytes, or `null` when no document of that name exists yet. */
    suspend fun read(name: String): ByteArray?

    /** Replaces the document with [bytes]; readers see either the old bytes or the new ones. */
    suspend fun write(name: String, bytes: ByteArray)
}
