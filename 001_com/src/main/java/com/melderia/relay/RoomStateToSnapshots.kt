/*
 * Cold flow that turns room states into preloader room snapshots, one per state, through
 * RoomStateToSnapshotsCollector.
 */
package com.melderia.relay

import com.melderia.syncplay.RoomState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Преобразование RoomState в snapshot для preloader. */
class RoomStateToSnapshots(private val source: Flow<RoomState>) : Flow<PlaylistPreloader.RoomSnapshot> {
    override suspend fun collect(collector: FlowCollector<PlaylistPreloader.RoomSnapshot>) {
        // Each collect call starts a new collection of source.
        source.collect(RoomStateToSnapshotsCollector(collector))
    }
}
