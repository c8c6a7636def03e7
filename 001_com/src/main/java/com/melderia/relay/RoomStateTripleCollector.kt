/*
 * Repackages each RoomState as a triple of room, playlist and status, in that order. The order
 * must match RelayManagerCleanupCollector, which reads the playlist second and the status third.
 */
package com.melderia.relay

import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.RoomState
import kotlinx.coroutines.flow.FlowCollector

internal class RoomStateTripleCollector(
    private val collector: FlowCollector<Triple<String?, List<String>?, ConnectionStatus?>>,
) : FlowCollector<RoomState> {
    override suspend fun emit(value: RoomState) {
        collector.emit(
            Triple(
                first = value.room,
                second = value.playlist,
                third = value.status,
            ),
        )
    }
}
