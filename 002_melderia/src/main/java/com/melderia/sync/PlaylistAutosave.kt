package com.melderia.sync

import com.melderia.data.SettingsStore
import com.melderia.syncplay.ConnectionStatus
import com.melderia.syncplay.RoomState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * "Save playlists automatically": a room's playlist left behind, on leaving the room or going to
 * another one, is kept among the saved playlists under its default name, unless one already holds
 * the same entries.
 */
class PlaylistAutosave(private val store: SettingsStore, sync: SyncController, scope: CoroutineScope) {
    @Volatile var enabled = true

    init {
        scope.launch {
            var before: RoomState? = null
            sync.room.collect { now ->
                val was = before
                before = now
                if (was == null || was.playlist.isEmpty() || !enabled) return@collect
                val left = now.room != was.room ||
                    (now.status == ConnectionStatus.DISCONNECTED && was.status != ConnectionStatus.DISCONNECTED)
                if (left && store.savedPlaylists.first().none { it.entries == was.playlist }) store.savePlaylist("", was.playlist)
            }
        }
    }
}
