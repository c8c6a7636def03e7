package com.melderia.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Just the resolving boolean from the playlist status flow. */
internal class PlaylistStatusResolvingFlow(
    private val upstream: Flow<PlaylistStatus>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collector gets its own upstream collection; nothing is shared or cached.
        upstream.collect(PlaylistStatusResolvingCollector(collector))
    }
}
