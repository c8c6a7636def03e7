/*
 * Adapts a RoomState flow into a triple flow: each collect runs upstream through
 * RoomTripleCollector, so ordering and suspension follow upstream exactly, since nothing is
 * buffered.
 */
package com.melderia.relay

import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.RoomState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Projects the room state down to what cleanup needs. */
private class RoomTripleFlow(private val upstream: Flow<RoomState>) : Flow<Triple<String?, List<String>, ConnectionStatus>> {
    override suspend fun collect(collector: FlowCollector<Triple<String?, List<String>, ConnectionStatus>>) {
        upstream.collect(RoomTripleCollector(collector))
    }
}
