/*
 * Supplies a Hello on demand by asking the wrapped EscapeRope on each call.
 */
package com.solrifen.escaperope.shared.app

import com.solrifen.escaperope.core.protocol.message.Hello

private class IncomingHelloProvider(private val rope: EscapeRope) : () -> Hello {
    override operator fun invoke(): Hello = rope.hello()
}
