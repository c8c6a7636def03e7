/*
 * Builds a suspend block that merges subtitles found beside the media file with those the server
 * lists for the item, then drops any whose URL is already queued.
 */
package com.melderia.sync

import com.melderia.media.ExternalSubtitle
import com.melderia.media.server
import kotlinx.coroutines.CoroutineScope

/** Collects sidecar and server subtitles for [media] that are not already queued. */
internal fun discoverSubsBlock(
    controller: PlaylistController,
    media: NowPlaying,
): suspend CoroutineScope.() -> List<ExternalSubtitle> = {
    val beside = runCatching { controller.local.sidecarsBeside(media.url, media.fileName) }
        .getOrDefault(emptyList())
    val item = media.itemId
    val key = media.copies.firstOrNull()?.sourceKey
    val remote = if (item != null && !key.isNullOrEmpty() && item != media.url) {
        // A missing source, a missing server or a thrown error each fall back to an empty list, so
        // the remote lookup never fails the block.
        runCatching { controller.mediaSource.value?.server(key)?.externalSubtitles(item) }.getOrNull() ?: emptyList()
    } else {
        emptyList()
    }
    val already = synchronized(controller.queuedSubs) { controller.queuedSubs.map { it.url }.toSet() }
    (beside + remote).filter { it.url !in already }
}
