/*
 * Forwards each emitted source list after keeping only its JellyfinSource elements in their
 * original order; a list with none still emits an empty list.
 */
package com.melderia

import com.melderia.media.MediaSource
import com.melderia.media.jellyfin.JellyfinSource

import kotlinx.coroutines.flow.FlowCollector

internal class JellyfinSourcesCollector(
    private val collector: FlowCollector<List<JellyfinSource>>,
) : FlowCollector<List<MediaSource>> {
    override suspend fun emit(value: List<MediaSource>) {
        collector.emit(value.filterIsInstance<JellyfinSource>())
    }
}
