/*
 * Adapts a list collector to a single-source collector: each emitted list goes through
 * AppContainer.browsable, and that one MediaSource is forwarded.
 */
package com.melderia

import com.melderia.media.MediaSource

import kotlinx.coroutines.flow.FlowCollector

internal class BrowsableSourceCollector(
    private val collector: FlowCollector<MediaSource>,
) : FlowCollector<List<MediaSource>> {
    override suspend fun emit(value: List<MediaSource>) {
        collector.emit(AppContainer.browsable(value))
    }
}
