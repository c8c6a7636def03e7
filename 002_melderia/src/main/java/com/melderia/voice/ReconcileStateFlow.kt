package com.melderia.voice

import com.melderia.syncplay.RoomState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow<RoomVoiceReconcileState> a partir do estado da sala do Syncplay. */
private class ReconcileStateFlow(private val source: Flow<RoomState>) : Flow<RoomVoiceReconcileState> {
    override suspend fun collect(collector: FlowCollector<RoomVoiceReconcileState>) {
        // Each collect re-collects source; every RoomState yields exactly one reconcile state.
        source.collect(ReconcileStateCollector(collector))
    }
}
