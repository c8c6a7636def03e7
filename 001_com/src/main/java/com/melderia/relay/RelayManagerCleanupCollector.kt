/*
 * Feeds each room, playlist and connection-status triple to relayManager.cleanup, once per
 * emission, even when the values repeat.
 */
package com.melderia.relay

import com.melderia.syncplay.ConnectionStatus
import kotlinx.coroutines.flow.FlowCollector

internal class RelayManagerCleanupCollector(
    private val relayManager: RelayManager,
) : FlowCollector<Triple<String?, List<String>?, ConnectionStatus?>> {
    override suspend fun emit(value: Triple<String?, List<String>?, ConnectionStatus?>) {
        // A null status is not DISCONNECTED, so the room is still passed on in that case.
        val (_, playlist, status) = value
        // The room is only kept while the connection is up.
        relayManager.cleanup(
            value.first.takeIf { status != ConnectionStatus.DISCONNECTED },
            playlist,
        )
    }
}
