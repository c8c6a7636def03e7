package com.melderia.relay

import com.melderia.sync.NowPlaying

import kotlinx.coroutines.flow.FlowCollector

/** Коллектор для извлечения URL из now playing. */
class NowPlayingToUrlsCollector(private val collector: FlowCollector<String?>) : FlowCollector<NowPlaying?> {
    override suspend fun emit(value: NowPlaying?) {
        // A null NowPlaying emits null instead of being skipped.
        collector.emit(value?.url)
    }
}
