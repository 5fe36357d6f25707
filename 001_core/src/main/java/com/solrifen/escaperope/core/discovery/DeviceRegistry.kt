package com.solrifen.escaperope.core.discovery

import com.solrifen.escaperope.core.channel.RawConnection
import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.session.Candidate
import com.solrifen.escaperope.core.session.Connector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Tracks the devices resolved on the local network and supplies session connectors.
 * Every state transition goes through [MutableStateFlow.update].
 */
class DeviceRegistry(private val ownId: DeviceId) {
    /** One resolved service instance that passed validation. */
    private class Instance(
        val name: String,
        val id: DeviceId,
        val platform: String?,
        val endpoints: List<Endpoint>,
        val seen: Long,
    )

    /** Instances are keyed by their service instance name. */
    private class State(
        val instances: Map<String, Instance> = emptyMap(),
        val authenticated: Map<DeviceId, Endpoint> = emptyMap(),
        val events: Long = 0,
    )

    private val state = MutableStateFlow(State())
    private val listed = MutableStateFlow<List<DiscoveredDevice>>(emptyList())

    val devices: StateFlow<List<DiscoveredDevice>> = listed.asStateFlow()

    /** Applies one resolver event to the registry. */
    fun apply(event: BrowseEvent) {
        state.update { current ->
            val instances = when (event) {
                is BrowseEvent.Lost -> current.instances - event.instanceName
                is BrowseEvent.Resolved -> usable(event.service, current.events)
                    ?.let { current.instances + (it.name to it) } ?: (current.instances - event.service.instanceName)
            }
            // The event counter stamps each instance as seen, so a larger value means it was
            // resolved more recently.
            State(instances, current.authenticated, current.events + 1)
        }
        publish()
    }

    /** Drops every resolved instance; authenticated endpoints are kept. */
    fun clear() {
        // The event counter keeps counting after a clear, so later instances still sort as newer.
        state.update { State(emptyMap(), it.authenticated, it.events) }
        publish()
    }

    /** Remembers the endpoint at which a device last authenticated. */
    fun authenticated(id: DeviceId, endpoint: Endpoint) {
        state.update { State(it.instances, it.authenticated + (id to endpoint), it.events) }
        publish()
    }

    /** Connector that reaches device [id] through its discovered endpoints. */
    fun connectorFor(id: DeviceId, open: suspend (Endpoint) -> RawConnection?): Connector = object : Connector {
        override val discovers = true

        override suspend fun candidates(): List<Candidate> =
            candidatesFor(id, state.value).map { Reaching(it, open) }

        override fun authenticated(candidate: Candidate) {
            if (candidate is Reaching) authenticated(id, candidate.endpoint)
        }

        override suspend fun awaitNew(known: Set<Candidate>) {
            // Suspends until the registry state holds an endpoint for this device not yet in
            // known. Reaching is a data class, so the match is on endpoint and opener, and the
            // same opener must be passed for old candidates to compare equal.
            state.first { candidatesFor(id, it).any { endpoint -> Reaching(endpoint, open) !in known } }
        }
    }

    /** A candidate that opens [endpoint] with the given opener. */
    private data class Reaching(val endpoint: Endpoint, private val open: suspend (Endpoint) -> RawConnection?) : Candidate {
        override suspend fun open() = open.invoke(endpoint)
    }

    private fun candidatesFor(id: DeviceId, current: State): List<Endpoint> {
        val instances = current.instances.values.filter { it.id == id }
        return ordered(instances, current.authenticated[id])
    }

    // Synchronized, so a publish that read an older state can't write its list after a newer one.
    @Synchronized
    private fun publish() {
        val current = state.value
        val instancesById = current.instances.values.groupBy { it.id }
        listed.value = instancesById.map { (id, instances) ->
            val newest = instances.maxBy { it.seen }
            DiscoveredDevice(
                id = id,
                advertisedName = newest.name,
                platform = newest.platform,
                candidates = ordered(instances, current.authenticated[id]),
            )
        }
    }

    private fun ordered(instances: List<Instance>, lastAuthenticated: Endpoint?): List<Endpoint> {
        // Newest instances come first, so when ranks tie the stable sort keeps newer addresses
        // ahead. distinct drops endpoints that several instances share.
        val endpoints = instances.sortedByDescending { it.seen }.flatMap { it.endpoints }.distinct()
        // The last authenticated endpoint is pulled out here so it appears only once, at the
        // front, even when it is also advertised.
        val advertised = endpoints.filterNot { it == lastAuthenticated }.sortedBy { addressClass(it.address) }
        // Caps the list at eight endpoints. For example, with a last authenticated endpoint and
        // ten advertised ones, the result is that endpoint plus the first seven by address rank.
        return (listOfNotNull(lastAuthenticated) + advertised).take(8)
    }

    private fun usable(service: ResolvedService, seen: Long): Instance? {
        val id = DeviceId.parse(service.usableTxt("id") ?: return null) ?: return null
        // Skips this device's own advertisement.
        if (id == ownId) return null
        val protocol = service.usableTxt("v")?.takeIf { it.isNotEmpty() && it.length <= 9 && it.all { c -> c in '0'..'9' } }
        // A missing or non-numeric "v" rejects the instance, as does any version below 3. The
        // nine-digit cap keeps toInt from overflowing.
        if ((protocol?.toInt() ?: return null) < 3) return null
        if (service.port !in 1..65_535) return null
        val endpoints = service.addresses.filter(String::isNotEmpty).distinct().map { Endpoint(it, service.port) }
        if (endpoints.isEmpty()) return null
        return Instance(service.instanceName, id, service.usableTxt("p")?.takeIf { it in PLATFORMS }, endpoints, seen)
    }

    /**
     * TXT keys match without regard to case. With duplicate keys, the first entry wins.
     */
    private fun ResolvedService.usableTxt(key: String): String? = txt.firstOrNull { it.first.equals(key, true) }?.second

    private companion object {
        val PLATFORMS = setOf("android", "ios", "macos", "windows", "linux")

        /** Sort rank of an address: IPv4 first, then IPv6 link-local, then any other IPv6. */
        fun addressClass(address: String): Int = when {
            ':' !in address -> 0
            address.startsWith("fe80", ignoreCase = true) -> 1
            else -> 2
        }
    }
}
