/*
 * Identifies one received file by sender, transfer and index, with its name and a modification
 * time that may be null.
 */
package com.solrifen.escaperope.shared.files

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.TransferId

class ReceivedFile(
    val sender: DeviceId,
    val transferId: TransferId,
    val index: Int,
    val name: String,
    val modifiedAt: Long?,
)
