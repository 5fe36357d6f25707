package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.channel.RawConnection

/** One accepted wire connection ready for the coordinator to authenticate. */
class InboundConnection(val connection: RawConnection, val remoteAddress: String)
