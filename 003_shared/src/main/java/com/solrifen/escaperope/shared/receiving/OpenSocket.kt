package com.solrifen.escaperope.shared.receiving

import com.solrifen.escaperope.core.channel.RawConnection
import com.solrifen.escaperope.core.discovery.Endpoint
import com.solrifen.escaperope.core.net.Sockets

/** Opens a [RawConnection] to the given [endpoint]. */
suspend fun openSocket(endpoint: Endpoint): RawConnection? = Sockets.connect(endpoint.address, endpoint.port)
