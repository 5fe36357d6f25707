package com.solrifen.escaperope.shared.app

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.shared.trust.DevicePresentation

/** A peer currently visible for transfer, with its trusted display name already applied. */
public data class NearbyDevice(val id: DeviceId, val platform: String?, val shown: DevicePresentation)
