package com.solrifen.escaperope.shared.transfer

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.session.Connector

/**
 * Where a send is going: which device, its display name, and how to reach it.
 */
class SendTarget(
    val deviceId: DeviceId?,
    val name: String,
    val connector: Connector,
)
