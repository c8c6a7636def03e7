/*
 * Cold flow wrapper: each collect call starts a fresh collection of the upstream source-list flow
 * and routes every list through PlexSourcesCollector.
 */
package com.melderia

import com.melderia.media.MediaSource
import com.melderia.media.plex.PlexSource

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map a Flow<List<MediaSource>> -> Flow<List<PlexSource>>.
 */
internal class PlexSourcesFlow(
    private val source: Flow<List<MediaSource>>
) : Flow<List<PlexSource>> {
    /**
     * Suspends until the upstream flow completes, and upstream exceptions and cancellation reach
     * the caller unchanged.
     */
    override suspend fun collect(collector: FlowCollector<List<PlexSource>>) {
        source.collect(PlexSourcesCollector(collector))
    }
}
