package com.melderia.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Polls until the player has loaded the file at [url], or the scope is no longer active.
internal suspend fun CoroutineScope.awaitSidecarUrl(controller: PlaylistController, url: String) {
    while (isActive &&
        !(controller.player.isFileLoaded && controller.player.state.value.url == url)
    ) {
        // The player is checked every 50 ms. This returns at once if the file is already loaded.
        delay(50)
    }
}
