/*
 * Each invocation returns whatever hello() on the wrapped EscapeRope produces at that moment.
 */
package com.solrifen.escaperope.shared.app

import com.solrifen.escaperope.core.protocol.message.Hello

private class OutgoingHelloProvider(private val rope: EscapeRope) : () -> Hello {
    override operator fun invoke(): Hello = rope.hello()
}
