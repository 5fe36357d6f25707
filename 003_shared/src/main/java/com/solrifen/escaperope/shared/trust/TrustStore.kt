package com.solrifen.escaperope.shared.trust

/** Longest platform tag accepted by [platformHint]. */
private const val MAX_PLATFORM_LENGTH = 16

/**
 * The platform tag if it is 1 to [MAX_PLATFORM_LENGTH] lowercase letters `a`–`z`, otherwise null.
 */
internal fun platformHint(platform: String): String? =
    platform.takeIf { it.length in 1..MAX_PLATFORM_LENGTH && it.all { c -> c in 'a'..'z' } }
