package com.solrifen.escaperope.core.discovery

import com.solrifen.escaperope.core.protocol.DeviceId

/**
 * The mDNS advertisement for the active host.
 */
data class Advertisement(
    /** DNS-SD service type, e.g. `_escaperope3._tcp`. */
    val serviceType: String,
    /** The human-facing instance name, which is the advertised device name — UTF-8, ≤63 bytes. */
    val instanceName: String,
    /** The data-plane port. */
    val port: Int,
    /** The TXT map: `v` (protocol version), `id` (device id), `p` (platform). */
    val txt: Map<String, String>,
) {
    /**
     * SERVICE_TYPE and PROTOCOL_VERSION both carry 3; they are separate constants, so changing one
     * leaves the other as it is.
     */
    companion object {
        const val SERVICE_TYPE = "_escaperope3._tcp"

        /**
         * Sent as the TXT `v` value in decimal text, so version 3 goes out as the one-character
         * string "3".
         */
        const val PROTOCOL_VERSION = 3

        /** The largest instance name, in UTF-8 bytes. */
        const val MAX_INSTANCE_NAME_BYTES = 63

        /**
         * Builds the canonical advertisement.
         *
         * The instance name is the device name truncated to [MAX_INSTANCE_NAME_BYTES] UTF-8 bytes.
         */
        fun of(deviceName: String, id: DeviceId, platform: String, port: Int): Advertisement =
            Advertisement(
                serviceType = SERVICE_TYPE,
                instanceName = deviceName.cutToUtf8Bytes(MAX_INSTANCE_NAME_BYTES),
                port = port,
                txt = mapOf("v" to PROTOCOL_VERSION.toString(), "id" to id.hex, "p" to platform),
            )
    }
}
