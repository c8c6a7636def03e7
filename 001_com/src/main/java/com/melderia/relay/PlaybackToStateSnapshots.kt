/*
 * Cold flow that turns playback states into preloader snapshots, one per state, through
 * PlaybackToStateSnapshotsCollector.
 */
package com.melderia.relay

import com.melderia.player.PlaybackState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Преобразование playback в snapshot для preloader. */
class PlaybackToStateSnapshots(private val source: Flow<PlaybackState>) : Flow<PlaylistPreloader.StateSnapshot> {
    override suspend fun collect(collector: FlowCollector<PlaylistPreloader.StateSnapshot>) {
        // Each collect call starts a new collection of source.
        source.collect(PlaybackToStateSnapshotsCollector(collector))
    }
}
