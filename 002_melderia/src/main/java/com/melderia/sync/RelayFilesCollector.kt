/*
 * Reduces each room state to its relay file list and forwards that list to the downstream
 * collector.
 */
package com.melderia.sync

import com.melderia.syncplay.RelayFile
import com.melderia.syncplay.RoomState
import kotlinx.coroutines.flow.FlowCollector

class RelayFilesCollector(private val downstream: FlowCollector<List<RelayFile>>) : FlowCollector<RoomState> {
    override suspend fun emit(value: RoomState) {
        downstream.emit(value.yarmiplay.relayFiles)
    }
}
