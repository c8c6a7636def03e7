package com.melderia.sync

import com.melderia.media.CompositeMediaSource
import com.melderia.media.MediaSource
import kotlinx.coroutines.flow.StateFlow

/** Finds the room's entries on the signed-in media servers, the [preferredServer] (a key) first. */
class MediaLocator(private val source: StateFlow<MediaSource?>) {
    @Volatile var preferredServer: String = ""

    suspend fun locateForRoom(fileName: String): RoomLocation {
        val all = source.value?.let { (it as? CompositeMediaSource)?.sources ?: listOf(it) }.orEmpty()
        for (server in all.sortedByDescending { it.key == preferredServer }) {
            runCatching { server.findExact(fileName) }.getOrNull()?.let { return RoomLocation.Server(it.playable) }
        }
        return RoomLocation.Missing("$fileName isn't in your folders")
    }
}
