package com.melderia.relay

import com.melderia.sync.PlaylistStatus

/** Агрегация snapshot: из всех входных значений возвращает snapshot комнаты. */
class RoomSnapshotCombiner {
    /**
     * The other arguments are ignored; the result is always roomSnap exactly as passed in.
     */
    suspend operator fun invoke(
        t: Triple<Boolean, Boolean, Int>,
        playbackSnap: PlaylistPreloader.StateSnapshot,
        url: String?,
        status: PlaylistStatus,
        roomSnap: PlaylistPreloader.RoomSnapshot,
    ): PlaylistPreloader.RoomSnapshot = roomSnap
}
