package com.melderia.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Polls until the player has actually loaded the file of [media] (not just been asked to),
 * or the scope is no longer active.
 */
internal suspend fun CoroutineScope.awaitFileLoaded(
    controller: PlaylistController,
    media: NowPlaying,
) {
    // Both checks are needed, since a file that is still loaded from before would otherwise end
    // the wait early.
    while (isActive && (!controller.player.isFileLoaded || controller.player.state.value.url != media.url)) {
        delay(50)
    }
}
