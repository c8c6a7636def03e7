/*
 * Adapts a flow of nullable P2pTransferState into a Flow<MediaSource>. Nothing runs until collect
 * is called, and each collect call starts a new collection of the upstream flow.
 */
package com.melderia

import com.melderia.media.MediaSource

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Turns each upstream value into a MediaSource through MediaSourceMapCollector.
class MappedMediaSourceFlow(
    private val source: Flow<P2pTransferState?>,
    private val receiver: AppContainer.Companion,
) : Flow<MediaSource> {
    /**
     * Suspends until the upstream flow completes; any upstream exception propagates to this
     * caller.
     */
    override suspend fun collect(collector: FlowCollector<MediaSource>) {
        source.collect(MediaSourceMapCollector(collector, receiver))
    }
}
