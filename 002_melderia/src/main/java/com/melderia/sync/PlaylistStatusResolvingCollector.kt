/*
 * Turns each playlist status into true when it is Resolving, otherwise false, and emits that to
 * the wrapped collector.
 */
package com.melderia.sync

import kotlinx.coroutines.flow.FlowCollector

/** Maps `PlaylistStatus -> resolving: Boolean` and forwards. */
internal class PlaylistStatusResolvingCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<PlaylistStatus> {
    override suspend fun emit(s: PlaylistStatus) {
        // No deduplication happens here, so consecutive equal booleans are each forwarded
        // downstream.
        collector.emit(s is PlaylistStatus.Resolving)
    }
}
