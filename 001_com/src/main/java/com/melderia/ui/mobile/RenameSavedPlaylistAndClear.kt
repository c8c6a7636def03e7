package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState

import com.melderia.AppContainer

/** Rename a saved playlist and close the inline editor */
internal suspend fun renameSavedPlaylistAndClear(
    container: AppContainer,
    id: String,
    renameText: MutableState<String>,
    renamingId: MutableState<String?>,
) {
    // When the rename returns false, the editor stays open and keeps the typed text.
    if (container.settingsStore.renameSavedPlaylist(id, renameText.value)) {
        renamingId.value = null
    }
}
