package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState

import com.melderia.AppContainer

private class SavePlaylistAction(
    private val container: AppContainer,
    private val playlist: List<String>,
    private val saveNameDelegate: MutableState<String>,
    private val savingDelegate: MutableState<Boolean>,
    private val showingSavedDelegate: MutableState<Boolean>
) {
    suspend fun invoke() {
        // If savePlaylist throws, the flags stay unchanged and nothing is posted.
        container.settingsStore.savePlaylist(saveNameDelegate.value, playlist)
        savingDelegate.value = false
        showingSavedDelegate.value = true
        // The name is read again here, so the message shows the field's value at this point.
        container.sync.postLocal(
            "Saved playlist \"${saveNameDelegate.value}\" (${playlist.size} entries)"
        )
    }
}
