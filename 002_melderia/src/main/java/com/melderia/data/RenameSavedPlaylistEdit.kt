package com.melderia.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.ListSerializer

// Returns whether a playlist with the given id was found; only then is the list written back.
internal fun SettingsStore.renameSavedPlaylist(
    p: MutablePreferences,
    id: String,
    cleanName: String,
): Boolean {
    var renamed = false
    // A missing or undecodable stored value becomes an empty list, so nothing is renamed.
    val current = p[SettingsStore.Keys.savedPlaylists]
        ?.let { runCatching { SettingsStore.json.decodeFromString(ListSerializer(SavedPlaylist.serializer()), it) }.getOrNull() }
        .orEmpty()
    val updated = current.map {
        // Every entry with a matching id is renamed, not only the first.
        if (it.id == id) {
            renamed = true
            it.copy(name = cleanName)
        } else {
            it
        }
    }
    // Written back only on a match, so undecodable stored data is not replaced.
    if (renamed) p[SettingsStore.Keys.savedPlaylists] = SettingsStore.json.encodeToString(ListSerializer(SavedPlaylist.serializer()), updated)
    return renamed
}
