package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState

import com.melderia.AppContainer
import com.melderia.data.defaultSavedPlaylistName

/** Snapshot the current playlist view as a new named saved playlist */
internal suspend fun savePlaylistAndNotify(
    container: AppContainer,
    playlist: List<String>,
    saveName: MutableState<String>,
    saving: MutableState<Boolean>,
    showingSaved: MutableState<Boolean>,
) {
    val name = saveName.value.trim().ifEmpty { defaultSavedPlaylistName(playlist) }
    container.settingsStore.savePlaylist(name, playlist)
    // These flags change only after savePlaylist returns; if it throws, saving stays true and
    // nothing is posted.
    saving.value = false
    showingSaved.value = true
    // Report the save as a local sync message
    container.sync.postLocal("Saved playlist \"$name\" (${playlist.size} entries)")
}
