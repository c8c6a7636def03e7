/*
 * Forwards just the URL of each playback state downstream, so a state without a URL is emitted as
 * null rather than skipped.
 */
package com.melderia.relay

import com.melderia.player.PlaybackState
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackUrlCollector(private val downstream: FlowCollector<String?>) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        downstream.emit(value.url)
    }
}
