/*
 * Forwards each playback state's URL, which may be null, to the downstream collector and suspends
 * until that collector has handled it.
 */
package com.melderia.relay

import com.melderia.player.PlaybackState
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackUrlCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        collector.emit(value.url)
    }
}
