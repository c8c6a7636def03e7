package com.melderia.voice

import com.melderia.player.PlaybackState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow<Boolean> (arquivo carregado e tocando) a partir do estado do player. */
private class PlaybackReadyFlow(private val source: Flow<PlaybackState>) : Flow<Boolean> {
    /**
     * Each collect starts a fresh collection of source, emitting one Boolean per playback state.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(PlaybackReadyCollector(collector))
    }
}
