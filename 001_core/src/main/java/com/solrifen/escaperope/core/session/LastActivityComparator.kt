/*
 * Supplies a Comparator that ranks inbound records by their lastActivity timestamp.
 */
package com.solrifen.escaperope.core.session

import kotlin.comparisons.compareValues

/** Orders records oldest activity first. */
internal class LastActivityComparator : Comparator<InboundRecord> {
    /**
     * Equal timestamps compare as zero, so a stable sort keeps their order.
     */
    override fun compare(a: InboundRecord, b: InboundRecord): Int = compareValues(a.lastActivity, b.lastActivity)
}
