package com.melderia.sync

import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.RoomState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps `RoomState -> Triple(isConnected, playlist, playlistIndex)` and
 * forwards to the next collector in the chain. Drives the
 * prepare-next gate's first combine layer.
 */
internal class RoomStateTripleCollector(
    private val collector: FlowCollector<Triple<Boolean, List<String>, Int?>>,
) : FlowCollector<RoomState> {
    override suspend fun emit(s: RoomState) {
        // Any status other than CONNECTED maps to false. playlist and playlistIndex pass through
        // unchanged, with no range check.
        collector.emit(
            Triple(
                s.status == ConnectionStatus.CONNECTED,
                s.playlist,
                s.playlistIndex,
            ),
        )
    }
}
