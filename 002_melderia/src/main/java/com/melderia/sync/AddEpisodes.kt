package com.melderia.sync

import com.melderia.media.MediaItem
import com.melderia.media.MediaSource

// Adds a batch of episodes to the room playlist. Each is resolved into a playable and remembered,
// falling back to its file name; the batch is added in a single write. Episodes with neither are
// counted as failed.
internal suspend fun PlaylistController.addEpisodes(episodes: List<MediaItem>, source: MediaSource) {
    try {
        val names = ArrayList<String>(episodes.size)
        var failed = 0
        for (ep in episodes) {
            // A failed lookup becomes null, so one bad episode doesn't abort the batch.
            val playable = runCatching { source.playable(ep) }.getOrNull()
            val name = ep.fileName
            when {
                playable != null -> {
                    remember(playable)
                    names.add(playable.fileName)
                }
                name != null -> names.add(name)   // fall back to the item's file name
                else -> failed++
            }
        }
        if (names.isEmpty()) {
            sync.postLocal("Couldn't add those episodes", isError = true)
            return
        }
        reportAdded(names.size, shared.add(names))
        // Failures are reported only after the other episodes were added.
        if (failed > 0) sync.postLocal("Couldn't add $failed", isError = true)
    } finally {
        // Cleared on every exit, including the empty-batch return and thrown exceptions.
        addingAll = false
    }
}
