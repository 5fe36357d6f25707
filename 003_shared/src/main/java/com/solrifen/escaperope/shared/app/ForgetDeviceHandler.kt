package com.solrifen.escaperope.shared.app

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.session.StorageException
import kotlin.jvm.internal.Ref

/** Forgets the device in the incoming transfers; storage failures go to the platform's reporter. */
internal class ForgetDeviceHandler(
    private val app: Ref.ObjectRef<EscapeRope?>,
    private val platform: PlatformServices,
) {
    suspend operator fun invoke(forgotten: DeviceId) {
        // Only StorageException is caught; an unset app throws
        // UninitializedPropertyAccessException, which reaches the caller instead of the reporter.
        try {
            (app.element ?: throw UninitializedPropertyAccessException("lateinit property app has not been initialized"))
                .incomingTransfers.forgetDevice(forgotten)
        } catch (e: StorageException) {
            // A storage failure is reported, not rethrown, so forgetting still completes for the
            // caller.
            platform.reportFailure(e)
        }
    }
}
