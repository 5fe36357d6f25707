/*
 * Tests the single-instance lock on a temporary folder. A second acquire hands its arguments to
 * the first instance, which serves them on a daemon thread, and after close the folder can be
 * acquired again. A first instance that never serves leaves a later launch Unreachable when the
 * wait is zero.
 */
package com.solrifen.escaperope.desktop

import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration
import org.junit.jupiter.api.io.TempDir

class SingleInstanceTest {
    @TempDir
    lateinit var folder: Path

    /**
     * Fails the test unless the folder was free, and returns the instance that now holds it.
     */
    private fun first() = assertIs<SingleInstance.Outcome.First>(SingleInstance.acquire(folder, emptyList())).instance

    @Test
    fun `a later launch hands its arguments to the first, which frees the folder on close`() {
        val first = first()
        val handed = LinkedBlockingQueue<List<String>>()
        thread(isDaemon = true) { first.serve(handed::put) }
        try {
            // The space and the non-ASCII letter check that arguments arrive unchanged.
            assertEquals(SingleInstance.Outcome.HandedOver, SingleInstance.acquire(folder, listOf("a.txt", "b ü.txt")))
            assertEquals(listOf("a.txt", "b ü.txt"), handed.poll(5, TimeUnit.SECONDS))
        } finally {
            first.close()
        }
        // Acquiring again succeeds only if close freed the folder.
        first().close()
    }

    @Test
    fun `a first instance that does not answer is unreachable`() {
        first().use {
            assertEquals(SingleInstance.Outcome.Unreachable, SingleInstance.acquire(folder, listOf("x"), Duration.ZERO))
        }
    }
}
