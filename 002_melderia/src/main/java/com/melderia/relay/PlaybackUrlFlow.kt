/*
 * Wraps a playback-state flow so that each collect subscribes to upstream again and sends every
 * state through PlaybackUrlCollector, with nothing shared or buffered in between.
 */
package com.melderia.relay

import com.melderia.player.PlaybackState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the playback state to its URL. */
private class PlaybackUrlFlow(private val upstream: Flow<PlaybackState>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(PlaybackUrlCollector(collector))
    }
}
