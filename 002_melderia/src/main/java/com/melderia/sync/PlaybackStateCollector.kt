package com.melderia.sync

import com.melderia.player.PlaybackState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Watches the player's state stream to save seek positions: when a file
 * is loaded and playback has progressed past 1s, the current position is
 * handed to [PlaylistController.saveSeekPosition] under the now-playing
 * file name.
 *
 * Also tracks the not-paused -> paused transition and passes it along,
 * so the save can tell a fresh pause apart from an ordinary position
 * update.
 */
internal class PlaybackStateCollector(
    private val wasPaused: Ref.BooleanRef,
    private val controller: PlaylistController,
) : FlowCollector<PlaybackState> {
    override suspend fun emit(s: PlaybackState) {
        // True only on the first paused state after a non-paused one; further paused states give
        // false.
        val pausedJustFlipped = s.paused && !wasPaused.element
        // Updated before the save gate, so skipped states still keep the pause tracking current.
        wasPaused.element = s.paused
        // Don't write seek-position updates while a pending change is in flight.
        if (controller.pending == null && s.fileLoaded) {
            val name = controller._nowPlaying.value?.fileName
            // Positions of 1s or less are never saved.
            if (name != null && s.position > 1.0) {
                controller.saveSeekPosition(name, s.position, pausedJustFlipped)
            }
        }
    }
}
