package com.solrifen.escaperope.desktop

import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * The regular files named by [arguments], resolved against [workingDirectory]; arguments that are
 * not valid paths or don't name an existing regular file are skipped.
 */
fun filesIn(arguments: List<String>, workingDirectory: Path): List<Path> = arguments.mapNotNull { argument ->
    try {
        // An absolute argument replaces workingDirectory entirely in resolve; normalize drops "."
        // and ".." so equal files yield equal paths.
        workingDirectory.resolve(argument).toAbsolutePath().normalize().takeIf(Files::isRegularFile)
    } catch (e: InvalidPathException) {
        // The argument is not a path at all: skip it.
        null
    }
}
