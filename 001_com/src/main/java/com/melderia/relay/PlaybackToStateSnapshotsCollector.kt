/*
 * Maps each playback state to a preloader state snapshot, reducing buffered cache time to a ready
 * flag.
 */
package com.melderia.relay

import com.melderia.player.PlaybackState

import kotlinx.coroutines.flow.FlowCollector

/** Коллектор для преобразования playback state. */
class PlaybackToStateSnapshotsCollector(private val collector: FlowCollector<PlaylistPreloader.StateSnapshot>) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        // The cache counts as ready at or above PreloadPolicy.MIN_PLAYBACK_CACHE_SECONDS, so a
        // value exactly at the minimum already counts.
        val snapshot = PlaylistPreloader.StateSnapshot(
            value.fileLoaded,
            value.buffering,
            value.seeking,
            value.eofReached,
            value.cacheSeconds >= PreloadPolicy.MIN_PLAYBACK_CACHE_SECONDS,
        )
        collector.emit(snapshot)
    }
}
