package com.melderia.relay

import kotlinx.coroutines.flow.FlowCollector

internal class CurrentUrlCollector(
    private val relayManager: RelayManager,
) : FlowCollector<String?> {
    /**
     * Does nothing without a current relay, and a null URL never detaches.
     */
    override suspend fun emit(value: String?) {
        // Detach the relay once playback switches to a different URL.
        if (relayManager.current != null && value != null && value != relayManager.currentUrl) {
            relayManager.detach()
        }
    }
}
