/*
 * Forwards each emitted source list after keeping only its PlexSource elements in their original
 * order; a list with none still emits an empty list.
 */
package com.melderia

import com.melderia.media.MediaSource
import com.melderia.media.plex.PlexSource

import kotlinx.coroutines.flow.FlowCollector

internal class PlexSourcesCollector(
    private val collector: FlowCollector<List<PlexSource>>,
) : FlowCollector<List<MediaSource>> {
    override suspend fun emit(value: List<MediaSource>) {
        collector.emit(value.filterIsInstance<PlexSource>())
    }
}
