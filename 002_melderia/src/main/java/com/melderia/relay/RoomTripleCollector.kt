/*
 * Reduces each room state to a room, playlist and status triple and forwards it, in the shape
 * RoomCollector destructures.
 */
package com.melderia.relay

import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.RoomState
import kotlinx.coroutines.flow.FlowCollector

internal class RoomTripleCollector(
    private val downstream: FlowCollector<Triple<String?, List<String>, ConnectionStatus>>,
) : FlowCollector<RoomState> {
    override suspend fun emit(value: RoomState) {
        downstream.emit(Triple(value.room, value.playlist, value.status))
    }
}
