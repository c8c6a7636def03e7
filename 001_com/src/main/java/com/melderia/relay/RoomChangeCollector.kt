/*
 * Forwards each room snapshot to the preloader.
 */
package com.melderia.relay

import kotlinx.coroutines.flow.FlowCollector

/** Коллектор изменения комнаты → preloader. */
class RoomChangeCollector(private val preloader: PlaylistPreloader) : FlowCollector<PlaylistPreloader.RoomSnapshot> {
    /**
     * The upstream emitter waits until onRoomOrStateChanged returns.
     */
    override suspend fun emit(value: PlaylistPreloader.RoomSnapshot) { preloader.onRoomOrStateChanged(value) }
}
