/*
 * Cold flow that maps each now-playing value to its URL through NowPlayingToUrlsCollector.
 */
package com.melderia.relay

import com.melderia.sync.NowPlaying

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Извлечение URL из now playing. */
class NowPlayingToUrls(private val source: Flow<NowPlaying?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // A null now-playing value passes downstream as a null URL.
        source.collect(NowPlayingToUrlsCollector(collector))
    }
}
