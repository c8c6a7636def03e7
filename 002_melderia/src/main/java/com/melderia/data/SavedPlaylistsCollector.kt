/*
 * Turns each preferences snapshot into a list of saved playlists and emits it downstream, one
 * emission per snapshot.
 */
package com.melderia.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer

/** Decodes the saved playlists JSON, emitting an empty list when it is absent or invalid. */
class SavedPlaylistsCollector(
    private val downstream: FlowCollector<List<SavedPlaylist>>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Null when the key has never been written.
        val raw = value[SettingsStore.Keys.savedPlaylists]
        downstream.emit(
            raw?.let { j ->
                runCatching {
                    // runCatching catches any decoding exception, so a malformed stored value does
                    // not end collection.
                    SettingsStore.json.decodeFromString(
                        ListSerializer(SavedPlaylist.serializer()),
                        j,
                    )
                }.getOrDefault(emptyList())
            } ?: emptyList(),
        )
    }
}
