package com.solrifen.escaperope.desktop

/**
 * Shows a notification to the user.
 */
fun interface Notifier {
    /**
     * Called from any thread that needs to reach the user; implementations choose the tray that
     * shows it.
     */
    fun notify(title: String, text: String)
}
