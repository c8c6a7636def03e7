/*
 * Acts on syncplay session events for the relay manager's current transfer: a start may restart
 * it, an end stops it, and both then call update. Other events, or no current transfer, do
 * nothing.
 */
package com.melderia.relay

import com.melderia.syncplay.SyncplayEvent
import kotlinx.coroutines.flow.FlowCollector

internal class SessionEventCollector(
    private val relayManager: RelayManager,
) : FlowCollector<SyncplayEvent> {
    override suspend fun emit(event: SyncplayEvent) {
        when (event) {
            is SyncplayEvent.SessionStarted -> relayManager.current?.let { transfer ->
                if (!transfer.cache.complete || transfer.growing != null) {
                    // Runs only if the cache is incomplete or the file is still growing; otherwise
                    // update runs alone.
                    transfer.start()
                }
                relayManager.update()
            }

            is SyncplayEvent.SessionEnded -> relayManager.current?.let {
                it.stop()
                relayManager.update()
            }

            else -> Unit
        }
    }
}
