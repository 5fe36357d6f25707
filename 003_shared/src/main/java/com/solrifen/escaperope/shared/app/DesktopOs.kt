package com.solrifen.escaperope.shared.app

/** The desktop operating systems the helper runs on. */
enum class DesktopOs(val platform: String) {
    Windows("windows"),
    MacOs("macos"),
    Linux("linux"),
    ;

    companion object {
        /** The OS this JVM runs on, read from the standard `os.name` property. */
        fun current(): DesktopOs = of(System.getProperty("os.name").orEmpty())

        /** Maps an OS name to a desktop OS; other OSes are treated as Linux. */
        internal fun of(osName: String): DesktopOs {
            // An empty name, from a missing os.name property, matches nothing and falls through to
            // Linux.
            val name = osName.lowercase()
            return when {
                // Mac is tested first because "darwin" contains "win"; checking "win" earlier
                // would misclassify macOS as Windows.
                name.contains("mac") || name.contains("darwin") -> MacOs
                name.contains("win") -> Windows
                else -> Linux
            }
        }
    }
}
