/*
 * Exposes a playback-state flow as a flow of URLs. Each collect call collects the source again and
 * maps states through PlaybackUrlCollector, without dropping repeated URLs.
 */
package com.melderia.relay

import com.melderia.player.PlaybackState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackUrlFlow(
    private val source: Flow<PlaybackState>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(PlaybackUrlCollector(collector))
    }
}
