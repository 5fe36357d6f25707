package com.solrifen.escaperope.shared.discovery

/** One question: a name and the RFC 1035 TYPE asked for (255 for ANY). */
data class DnsQuestion(val name: DnsName, val type: Int)
