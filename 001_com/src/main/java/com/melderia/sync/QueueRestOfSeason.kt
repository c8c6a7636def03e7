package com.melderia.sync

import com.melderia.media.MediaItem
import com.melderia.media.MediaSource
import com.melderia.media.PlayableMedia
import com.melderia.media.server

/**
 * Adds the remaining episodes of the anchor's season to the shared queue. When [playAnchor] is
 * true the anchor is also started in the room; the anchor is kept in the selection when either
 * [includeAnchor] or [playAnchor] is set.
 *
 * The season is fetched from the server that owns the anchor (falling back to [source]), and the
 * anchor is looked up in it, or resolved through [source] when it is missing there. The list is
 * filtered down by [PlaylistController.selectRestOfSeason].
 *
 * [PlaylistController.addingAll] is cleared in a `finally` block, on success, failure, or
 * cancellation alike.
 */
internal suspend fun queueRestOfSeason(
    source: MediaSource,
    anchor: MediaItem,
    controller: PlaylistController,
    includeAnchor: Boolean,
    playAnchor: Boolean,
) {
    try {
        val actualSource = source.server(anchor.sourceKey) ?: source
        // A failed season fetch yields an empty list, so the anchor is then resolved through
        // source and nothing else can be selected.
        val seasonEpisodes = runCatching {
            actualSource.seasonEpisodes(anchor.id)
        }.getOrDefault(emptyList())
        // A match from the season list is preferred over a separate playable lookup.
        val anchorPlayable = (
            seasonEpisodes.firstOrNull { it.itemId == anchor.id }
                ?: runCatching { source.playable(anchor) }.getOrNull()
        ) ?: run {
            // Returning here still runs the finally block, so addingAll is cleared.
            controller.sync.postLocal("Can't resolve ${anchor.name}", isError = true)
            return
        }
        // The anchor is remembered even when nothing ends up queued.
        controller.remember(anchorPlayable)
        val queued = PlaylistController.selectRestOfSeason(
            episodes = seasonEpisodes,
            anchorPlayable = anchorPlayable,
            includeAnchor = includeAnchor || playAnchor,
        ).onEach { controller.remember(it) }.map { it.fileName }
        if (queued.isEmpty()) {
            controller.sync.postLocal("No remaining episodes in this season")
            return
        }
        if (playAnchor) {
            controller.shared.add(queued)
            controller.sync.client?.playInRoom(anchorPlayable.fileName)
            // The anchor itself is part of the queued names, so it is not counted as "remaining".
            val queuedCount = (queued.size - 1).coerceAtLeast(0)
            // With only the anchor queued, for example queued.size 1, the count is 0 and no
            // message is posted.
            if (queuedCount > 0) {
                controller.sync.postLocal(
                    "Queued $queuedCount remaining episode${if (queuedCount == 1) "" else "s"} of the season",
                )
            }
        } else {
            val added = controller.shared.add(queued)
            controller.reportAdded(queued.size, added)
        }
    } finally {
        controller.addingAll = false
    }
}
