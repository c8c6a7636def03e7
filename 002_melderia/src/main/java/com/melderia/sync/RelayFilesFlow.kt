/*
 * Presents a room state flow as a flow of its relay file lists, one list per state.
 */
package com.melderia.sync

import com.melderia.syncplay.RelayFile
import com.melderia.syncplay.RoomState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the room's relay list.
class RelayFilesFlow(private val upstream: Flow<RoomState>) : Flow<List<RelayFile>> {
    /**
     * Each collect subscribes upstream anew through a fresh adapter wrapping the given collector.
     */
    override suspend fun collect(collector: FlowCollector<List<RelayFile>>) = upstream.collect(RelayFilesCollector(collector))
}
