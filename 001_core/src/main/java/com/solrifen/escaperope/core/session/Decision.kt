/*
 * Closed set of outcomes for the engine pump; an exhaustive when over it must handle every
 * subtype.
 */
package com.solrifen.escaperope.core.session

import com.solrifen.escaperope.core.protocol.message.DeclineReason
import com.solrifen.escaperope.core.protocol.message.ErrorCode

/** Decision returned to the engine pump. */
sealed interface Decision {
    /**
     * Not a data class, so two Accepts compare by identity.
     */
    class Accept(val transfer: InboundTransfer) : Decision
    data class Decline(val reason: DeclineReason) : Decision
    data class Failed(val code: ErrorCode) : Decision
    data object Drop : Decision
}
