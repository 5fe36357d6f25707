package com.solrifen.escaperope.core.session

/** Mirrors the transfer's paused state into [TransferSender.mutablePaused]. */
internal suspend fun TransferSender.mirrorPaused(): Nothing =
    transfer.holding.collect(MirrorPausedCollector(this))
