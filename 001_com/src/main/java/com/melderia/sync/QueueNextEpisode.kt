package com.melderia.sync

import com.melderia.media.MediaItem
import com.melderia.media.MediaSource
import com.melderia.media.PlayableMedia
import com.melderia.media.server
import com.melderia.syncplay.Filenames

/**
 * Appends the episode that follows the now-playing anchor in its season to the shared
 * playlist. Posts a local message when the anchor can't be resolved, when there is no
 * next episode in the season, or when the remaining episodes are already queued.
 * Exactly one episode is added. Every exit clears the [PlaylistController.addingAll] guard.
 */
internal suspend fun PlaylistController.queueNextEpisode(source: MediaSource, anchor: MediaItem) {
    try {
        // Falls back to the given source when no server matches the anchor's sourceKey.
        val pool = source.server(anchor.sourceKey) ?: source
        // A failed episode lookup counts as an empty season, so the anchor is then resolved
        // through source.playable alone and selectRestOfSeason receives no episodes.
        val eps = runCatching { pool.seasonEpisodes(anchor.id) }.getOrElse { emptyList() }
        // Match the anchor by exact item id in the returned list; only when it isn't
        // there, ask the source to resolve it, treating a failure as unresolved.
        val media: PlayableMedia? = eps.firstOrNull { it.itemId == anchor.id }
            ?: runCatching { source.playable(anchor) }.getOrNull()
        if (media == null) {
            sync.postLocal("Can't resolve ${anchor.name}", true)
            return
        }
        val ordered = PlaylistController.selectRestOfSeason(eps, media, false)
        if (ordered.isEmpty()) {
            sync.postLocal("No next episode found in this season")
            return
        }
        val nextName = PlaylistController.pickNextEpisode(
            ordered.map { it.fileName }, sync.room.value.playlist
        ) ?: run {
            sync.postLocal("Remaining episodes of this season are already in the playlist")
            return
        }
        // Filenames.same, not ==, finds the episode behind the picked name; if none matches,
        // nothing is remembered but the name is still added.
        ordered.firstOrNull { Filenames.same(it.fileName, nextName) }?.let { remember(it) }
        reportAdded(1, shared.add(listOf(nextName)))
    } finally {
        // Cleared on every exit, including failures.
        addingAll = false
    }
}
