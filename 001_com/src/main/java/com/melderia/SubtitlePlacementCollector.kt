/*
 * Every Unit emission, whatever its value, re-syncs subtitle placement on the container's
 * playback.
 */
package com.melderia

import kotlinx.coroutines.flow.FlowCollector

internal class SubtitlePlacementCollector(
    private val container: AppContainer,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        container.playback.syncSubtitlePlacement()
    }
}
