package com.melderia.sync

import com.melderia.syncplay.SyncplayEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each Syncplay event to the controller's
 * [PlaylistController.onSyncEvent] dispatcher.
 */
internal class SyncEventCollector(
    private val controller: PlaylistController,
) : FlowCollector<SyncplayEvent> {
    override suspend fun emit(event: SyncplayEvent) {
        // The upstream flow waits for onSyncEvent to return, so events are handled one at a time,
        // in order.
        controller.onSyncEvent(event)
    }
}
