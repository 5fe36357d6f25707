package com.solrifen.escaperope.desktop

import java.io.IOException
import java.util.concurrent.TimeUnit

/** Runs each command as a process and returns its exit code. */
object SystemCommands : Commands {
    /** How long to wait for a command before giving up on it. */
    private const val PATIENCE_SECONDS = 30L

    override fun run(command: List<String>): Int {
        val process =
            ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
        try {
            // Output is discarded, so a full pipe cannot stall the process and waitFor only waits
            // on the command itself.
            if (!process.waitFor(PATIENCE_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                throw IOException("${command.first()} did not finish")
            }
        } catch (e: InterruptedException) {
            process.destroyForcibly()
            // Restore the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt()
            throw IOException(e)
        }
        // Reached only after the process has exited, so exitValue does not throw.
        return process.exitValue()
    }
}
