package com.solrifen.escaperope.shared.discovery

/**
 * A domain name, as a list of labels, ordered as written. Comparison is
 * case-insensitive for ASCII letters.
 */
class DnsName(val labels: List<String>) {

    // Labels with ASCII upper-case letters folded to lower case, used for comparison.
    private val folded: List<String> =
        labels.map { it.map { c -> if (c in 'A'..'Z') c + 32 else c }.joinToString("") }

    /**
     * The new label goes first, so ("_http" on local) gives "_http.local"; the receiver stays
     * unchanged.
     */
    fun child(label: String): DnsName = DnsName(listOf(label) + labels)

    /**
     * Only the folded labels are compared, so "Foo.LOCAL" equals "foo.local"; non-ASCII letters
     * must match exactly.
     */
    override fun equals(other: Any?): Boolean =
        other is DnsName && other.folded == folded

    override fun hashCode(): Int = folded.hashCode()

    override fun toString(): String = labels.joinToString(".")

    companion object {
        /** Parse a dotted name, discarding empty labels (`Foo.local.` → 2 labels). */
        fun of(dotted: String): DnsName =
            DnsName(dotted.split('.').filter { it.isNotEmpty() })
    }
}
