package com.melderia.sync

import com.melderia.player.PlayerEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each player event to the controller's
 * [PlaylistController.onPlayerEvent] dispatcher.
 */
internal class PlayerEventCollector(
    private val controller: PlaylistController,
) : FlowCollector<PlayerEvent> {
    /**
     * The upstream flow waits for onPlayerEvent to return before emitting the next event.
     */
    override suspend fun emit(event: PlayerEvent) = controller.onPlayerEvent(event)
}
