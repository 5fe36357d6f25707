package com.solrifen.escaperope.shared.files

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Names for gallery items that arrive under bare provider ids ("1000000042").
 */
object MediaNames {

    /**
     * When the base of [name] is all digits and equals [uriLastSegment], and
     * [mediaType] is an image or a video with a [taken] time, the name becomes
     * "IMG_" or "VID_" plus the taken time in [zone]. Otherwise [name] is
     * returned unchanged.
     *
     * @param uriLastSegment the content URI's last segment, or null when there
     *   is none.
     */
    @Suppress("LongParameterList")
    fun forShared(
        name: String,
        uriLastSegment: String?,
        mediaType: String?,
        taken: Long?,
        extension: String?,
        zone: ZoneId
    ): String {
        val base = name.substringBeforeLast('.')
        // Digits alone are not enough; the base must also equal the URI's last segment, so
        // "1234.jpg" from a different URI stays as is.
        val pickerId = base.isNotEmpty() &&
            base.all { it in '0'..'9' } &&
            base == uriLastSegment
        val prefix = when {
            // Names without a media type, or other than image or video, are kept even when they
            // look like ids.
            mediaType == null -> return name
            mediaType.startsWith("image/") -> "IMG"
            mediaType.startsWith("video/") -> "VID"
            else -> return name
        }
        return if (pickerId && taken != null) {
            // The name's own extension first, else the given one.
            val extension = name.substringAfterLast('.')
                .takeIf { '.' in name }
                ?: extension
            "${prefix}_${
                Instant.ofEpochMilli(taken)
                    .atZone(zone)
                    .format(STAMP)
            }${if (extension.isNullOrEmpty()) "" else ".$extension"}"
        } else {
            name
        }
    }

    /**
     * For example "IMG_20240102_030405.jpg" for a photo taken at 03:04:05 on that day in [zone].
     */
    private val STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
}
