/*
 * Adapts a RoomState flow into the triple flow that RelayManagerCleanupCollector consumes. Each
 * collect call runs the source again and wraps the collector in RoomStateTripleCollector.
 */
package com.melderia.relay

import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.RoomState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RoomStateTripleFlow(
    private val source: Flow<RoomState>,
) : Flow<Triple<String?, List<String>?, ConnectionStatus?>> {
    override suspend fun collect(collector: FlowCollector<Triple<String?, List<String>?, ConnectionStatus?>>) {
        source.collect(RoomStateTripleCollector(collector))
    }
}
