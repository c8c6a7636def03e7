/*
 * Maps each room state to a preloader room snapshot and forwards it downstream.
 */
package com.melderia.relay

import com.melderia.syncplay.RoomState

import kotlinx.coroutines.flow.FlowCollector

/** Коллектор для преобразования room state. */
class RoomStateToSnapshotsCollector(private val collector: FlowCollector<PlaylistPreloader.RoomSnapshot>) : FlowCollector<RoomState> {
    override suspend fun emit(value: RoomState) {
        // Relay files are reduced to their count, and the list itself is not carried.
        val snapshot = PlaylistPreloader.RoomSnapshot(
            value.status,
            value.room,
            value.playlist,
            value.playlistIndex,
            value.yarmiplay.relayFiles.size,
        )
        collector.emit(snapshot)
    }
}
