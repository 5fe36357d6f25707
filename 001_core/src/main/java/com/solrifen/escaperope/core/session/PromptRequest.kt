package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.ControlMessage

/**
 * What the UI is asked to decide on when an [ControlMessage.Offer] arrives.
 *
 * Besides the offered items and the sender identity, carries cautionary signals:
 * - [isKnown]       the sender has been paired before
 * - [isVerified]    the fingerprint was confirmed
 * - [nameUsedByAnotherDevice]
 *                   the [deviceName] belongs to a *different* paired device
 */
data class PromptRequest(
  val deviceId: DeviceId,
  val deviceName: String,
  val isKnown: Boolean,
  val isVerified: Boolean,
  val nameUsedByAnotherDevice: Boolean,
  val offer: ControlMessage.Offer,
)
