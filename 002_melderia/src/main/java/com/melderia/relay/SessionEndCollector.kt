/*
 * Only a session-ended event matters: it stops the manager's current transfer, if there is one,
 * then updates the manager; other events are ignored.
 */
package com.melderia.relay

import com.melderia.syncplay.SyncplayEvent
import kotlinx.coroutines.flow.FlowCollector

private class SessionEndCollector(private val manager: RelayManager) : FlowCollector<SyncplayEvent> {
    override suspend fun emit(value: SyncplayEvent) {
        if (value is SyncplayEvent.SessionEnded) manager.current?.let { t ->
            t.stop()
            manager.update()
        }
    }
}
