/*
 * Calls the manager's cleanup for every room snapshot, playlist included, even when it repeats the
 * previous one; while the status is DISCONNECTED, the room is passed as null.
 */
package com.melderia.relay

import com.melderia.syncplay.ConnectionStatus
import kotlinx.coroutines.flow.FlowCollector

private class RoomCollector(private val manager: RelayManager) : FlowCollector<Triple<String?, List<String>, ConnectionStatus>> {
    override suspend fun emit(value: Triple<String?, List<String>, ConnectionStatus>) {
        val (room, playlist, status) = value
        manager.cleanup(room.takeIf { status != ConnectionStatus.DISCONNECTED }, playlist)
    }
}
