package com.melderia.sync

import kotlinx.coroutines.delay

/**
 * Skips a `prepareNext` cycle while the playlist is still resolving.
 * Otherwise waits 1.5s and then asks the controller to prepare the
 * next item.
 */
internal class BusyGatedPrepare(
    private val controller: PlaylistController,
) {
    suspend operator fun invoke(
        pair: Pair<Triple<Boolean, List<String>, Int?>, Boolean>,
    ) {
        val busy = pair.second
        // While resolving, return at once without waiting or preparing. The room triple is not
        // read.
        if (busy) return
        // Cancelling the caller during this wait skips prepareNext.
        delay(1_500L)
        controller.prepareNext()
    }
}
