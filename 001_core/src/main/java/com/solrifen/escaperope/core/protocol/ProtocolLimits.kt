package com.solrifen.escaperope.core.protocol

/**
 * Fixed constants and bounds of the protocol.
 */
internal object ProtocolLimits {
    /** The largest control-record plaintext. */
    const val MAX_CONTROL_PLAINTEXT: Int = 256 * 1024

    /** The lower bound of the maximum record size. */
    const val MIN_MAX_RECORD: Int = 16 * 1024

    /** See [MIN_MAX_RECORD]. */
    const val MAX_MAX_RECORD: Int = 1024 * 1024

    /** The default maximum record size. */
    const val DEFAULT_MAX_RECORD: Int = 256 * 1024

    /**
     * These caps are not enforced in this object; they only fix the agreed bounds.
     */
    const val MAX_ITEMS_PER_OFFER: Int = 500

    const val MAX_ITEM_NAME_BYTES: Int = 255

    const val MAX_MEDIA_TYPE_BYTES: Int = 127

    /** The largest text object size. */
    const val MAX_TEXT_SIZE: Long = 1024L * 1024L

    /** The largest notification object size. */
    const val MAX_NOTIFICATION_SIZE: Long = 256L * 1024L

    /**
     * Names ending in BYTES count encoded bytes, while SCALARS count Unicode scalar values, so the
     * same text can meet one cap and not the other.
     */
    const val MAX_ERROR_DETAIL_BYTES: Int = 256

    const val MAX_DISPLAY_NAME_BYTES: Int = 200

    const val MAX_DEVICE_NAME_SCALARS: Int = 64

    const val MAX_DEVICE_NAME_BYTES: Int = 256

    const val MAX_PLATFORM_BYTES: Int = 16

    const val MAX_APP_VERSION_BYTES: Int = 32

    const val MAX_NOTIFICATION_APP_NAME_SCALARS: Int = 64

    const val MAX_NOTIFICATION_TITLE_SCALARS: Int = 256

    /**
     * Notification text allows 4,096 scalars, far more than the title or app name.
     */
    const val MAX_NOTIFICATION_TEXT_SCALARS: Int = 4_096

    /** Authentication tag appended to every record ciphertext. */
    const val TAG_SIZE: Int = 16

    /**
     * The largest integer a double represents exactly: 2^53 - 1.
     */
    const val MAX_SAFE_INTEGER: Long = 9_007_199_254_740_991L
}
