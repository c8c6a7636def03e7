/*
 * Cold flow wrapper: each collect call starts a fresh collection of the upstream source-list flow
 * and routes every list through JellyfinSourcesCollector.
 */
package com.melderia

import com.melderia.media.MediaSource
import com.melderia.media.jellyfin.JellyfinSource

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits only Jellyfin sources from the source list flow. */
internal class JellyfinSourcesFlow(private val source: Flow<List<MediaSource>>) :
    Flow<List<JellyfinSource>> {
    /**
     * Suspends until the upstream flow completes, and upstream exceptions and cancellation reach
     * the caller unchanged.
     */
    override suspend fun collect(collector: FlowCollector<List<JellyfinSource>>) {
        source.collect(JellyfinSourcesCollector(collector))
    }
}
