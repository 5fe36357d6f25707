/*
 * Provides NFC and NFKC Unicode normalization as String extensions, using java.text.Normalizer.
 */
package com.solrifen.escaperope.core.protocol.text

import java.text.Normalizer

internal fun String.toNfc(): String = Normalizer.normalize(this, Normalizer.Form.NFC)

/**
 * NFKC also folds compatibility variants, so nameSkeleton uses it for comparison only.
 */
internal fun String.toNfkc(): String = Normalizer.normalize(this, Normalizer.Form.NFKC)
