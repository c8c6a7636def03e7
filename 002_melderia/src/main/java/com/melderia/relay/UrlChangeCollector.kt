package com.melderia.relay

import kotlinx.coroutines.flow.FlowCollector

private class UrlChangeCollector(private val manager: RelayManager) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Detach the relay when playback switches to a different URL.
        if (manager.current != null && value != null && value != manager.currentUrl) manager.detach()
    }
}
