package com.melderia.sync

import com.melderia.syncplay.RoomState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Room-shape triple flow: `(isConnected, playlist, playlistIndex)`.
 * The downstream `combine` then pairs this with the
 * `playlistStatus.map { it is Resolving }` boolean.
 */
internal class RoomStateTripleFlow(
    private val upstream: Flow<RoomState>,
) : Flow<Triple<Boolean, List<String>, Int?>> {
    override suspend fun collect(collector: FlowCollector<Triple<Boolean, List<String>, Int?>>) {
        // Each collect starts its own collection of upstream, wrapped in a new mapping collector.
        upstream.collect(RoomStateTripleCollector(collector))
    }
}
