/*
 * Marks whether a history entry's transfer was sent or received.
 */
package com.solrifen.escaperope.shared.history

enum class Direction { Sent, Received }
