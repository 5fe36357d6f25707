package com.solrifen.escaperope.shared.storage

import com.solrifen.escaperope.core.session.StorageException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.io.IOException

/**
 * One document of [documents], kept as JSON through [serializer]. A missing document loads as
 * [initial]; so does one that cannot be read, which [writes] then lists as unreadable.
 */
class JsonDocument<T>(
    private val documents: DocumentStore,
    private val fileName: String,
    private val serializer: KSerializer<T>,
    private val initial: T,
    private val writes: DocumentWrites = DocumentWrites(),
) {
    suspend fun load(): T {
        val loaded = try {
            // A missing document reads as null and loads as initial, but still counts as a
            // successful read.
            documents.read(fileName)?.let { json.decodeFromString(serializer, it.decodeToString()) }
        } catch (e: IOException) {
            writes.read(fileName, e)
            return initial
        } catch (e: IllegalArgumentException) {
            // Malformed JSON or a document that no longer fits the serializer.
            writes.read(fileName, e)
            return initial
        }
        // Clears an earlier unreadable mark once the document loads.
        writes.read(fileName, null)
        return loaded ?: initial
    }

    /** Writes [value] in place of the document; a failed write is listed as unsaved and thrown. */
    suspend fun save(value: T) {
        try {
            documents.write(fileName, json.encodeToString(serializer, value).encodeToByteArray())
        } catch (e: IOException) {
            writes.saved(fileName, e)
            // Only I/O failures are caught and rethrown as StorageException. The name stays
            // unsaved until a later save succeeds.
            throw StorageException("cannot save $fileName: ${e.message}", e)
        }
        writes.saved(fileName, null)
    }

    private companion object {
        /**
         * ignoreUnknownKeys lets a document with fields this serializer lacks still load.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
