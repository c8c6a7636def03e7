package com.melderia.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow of the saved playlists decoded from each preferences snapshot of [source]. */
class SavedPlaylistsFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<List<SavedPlaylist>> {
    override suspend fun collect(collector: FlowCollector<List<SavedPlaylist>>) {
        // Emits one list per upstream snapshot, even when the stored playlists value did not
        // change.
        source.collect(SavedPlaylistsCollector(collector, store))
    }
}
