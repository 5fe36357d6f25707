package com.solrifen.escaperope.shared.receiving

/** Whether receiving is wanted, and the device name to use for it. */
data class ReceivingWish(val enabled: Boolean, val deviceName: String)
