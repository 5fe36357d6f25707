package com.solrifen.escaperope.desktop

/** Runs a program given as its name and arguments, and returns the result. */
fun interface Commands {
    /**
     * The returned Int is the program's result, as the caller reads it.
     */
    fun run(command: List<String>): Int
}
