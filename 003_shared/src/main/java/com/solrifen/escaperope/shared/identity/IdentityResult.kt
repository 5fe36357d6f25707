package com.solrifen.escaperope.shared.identity

import com.solrifen.escaperope.core.channel.DeviceIdentity

/** What [loadOrCreateIdentity] found — and why, when it found nothing. */
sealed interface IdentityResult {

    /**
     * An identity is available; [created] says whether it was made just now.
     */
    class Ready(val identity: DeviceIdentity, val created: Boolean) : IdentityResult

    /**
     * None could be settled: not read, not written, or written and found not to have stuck.
     * [cause] is the storage failure, if there was one.
     */
    class Unavailable(val cause: Throwable?) : IdentityResult
}
