package com.solrifen.escaperope.desktop

import com.solrifen.escaperope.core.protocol.DeviceId
import com.solrifen.escaperope.core.protocol.message.TransferId
import com.solrifen.escaperope.shared.files.ReceivedFile
import java.nio.file.Path

/**
 * Remembers where each received file was placed, per sender and transfer, until the paths of that
 * transfer are taken.
 */
class Arrivals {
    /**
     * Keyed by sender and transfer together, so equal transfer ids from different senders stay
     * apart; each entry pairs a file's index with its path.
     */
    private val placed = HashMap<Pair<DeviceId, TransferId>, MutableList<Pair<Int, Path>>>()

    fun add(file: ReceivedFile, at: Path) {
        synchronized(placed) {
            // Files may arrive in any order; take sorts by index, so adding out of order is fine.
            placed.getOrPut(file.sender to file.transferId) { mutableListOf() }
                .add(file.index to at)
        }
    }

    /** The paths of one transfer, in the order of their index; empty when nothing was placed. */
    fun take(sender: DeviceId, transfer: TransferId): List<Path> =
        synchronized(placed) { placed.remove(sender to transfer) }
            .orEmpty()
            .sortedBy(Pair<Int, Path>::first)
            .map(Pair<Int, Path>::second)
}
