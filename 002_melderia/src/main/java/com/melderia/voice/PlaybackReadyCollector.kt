/*
 * Emits true for each player state only when a file is loaded and not paused.
 */
package com.melderia.voice

import com.melderia.player.PlaybackState

import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackReadyCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        // For example, a loaded but paused file emits false.
        downstream.emit(value.fileLoaded && !value.paused)
    }
}
