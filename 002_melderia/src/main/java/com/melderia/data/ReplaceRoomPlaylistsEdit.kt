/*
 * Replaces the room playlists by first deleting every key whose name starts with room_playlist:,
 * then writing each nonempty list.
 */
package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.replaceRoomPlaylists(playlists: Map<String, List<String>>) {
    asMap().keys
        .filter { it.name.startsWith("room_playlist:") }
        .forEach { remove(it) }
    // Empty lists get no key, so their codes stay removed; file names are joined with newlines.
    playlists
        .filterValues { it.isNotEmpty() }
        .forEach { (code, files) ->
            this[SettingsStore.Keys.roomPlaylist(code)] = files.joinToString("\n")
        }
}
