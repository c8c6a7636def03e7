package com.melderia.sync

import com.melderia.media.CompositeMediaSource
import com.melderia.media.MediaSource
import com.melderia.syncplay.RelayFile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.StateFlow

/** Finds the room's entries on the signed-in media servers, the [preferredServer] (a key) first. */
class MediaLocator(private val source: StateFlow<MediaSource?>) {
    @Volatile var preferredServer: String = ""
    /** Another viewer's copy that the room server relays, looked up when no server has the file. */
    @Volatile var relayFile: (String) -> RelayFile? = { null }

    suspend fun locateForRoom(fileName: String): RoomLocation {
        val all = source.value?.let { (it as? CompositeMediaSource)?.sources ?: listOf(it) }.orEmpty()
        for (server in all.sortedByDescending { it.key == preferredServer }) {
            runCatching { server.findExact(fileName) }.onFailure { if (it is CancellationException) throw it }
                .getOrNull()?.let { return RoomLocation.Server(it.playable) }
        }
        relayFile(fileName)?.let { return RoomLocation.Relay(it) }
        return RoomLocation.Missing("$fileName isn't in your folders")
    }
}
