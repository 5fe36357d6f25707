package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.shared.trust.DevicePresentation

/**
 * Asks whether sending to [DevicePresentation] should go ahead.
 */
fun interface SendConfirmer {
    /**
     * Returns whether to go ahead; false means sending to this device should not proceed.
     */
    suspend fun confirm(device: DevicePresentation): Boolean
}
