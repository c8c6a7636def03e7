/*
 * Saves the current playlist under the typed name, sets saving to false and showingSaved to true,
 * then posts a confirmation through sync.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState

import com.melderia.AppContainer
import com.melderia.data.defaultSavedPlaylistName

private class SavePlaylistAction(
    private val container: AppContainer,
    private val playlist: List<String>,
    private val saveNameDelegate: MutableState<String>,
    private val savingDelegate: MutableState<Boolean>,
    private val showingSavedDelegate: MutableState<Boolean>
) {
    suspend fun invoke() {
        // The name is trimmed first, so an all-space name such as "  " also falls back to
        // defaultSavedPlaylistName for this playlist.
        val name = saveNameDelegate.value.trim().ifEmpty { defaultSavedPlaylistName(playlist) }
        container.settingsStore.savePlaylist(name, playlist)
        savingDelegate.value = false
        showingSavedDelegate.value = true
        // The message shows the name it was saved under (a blank one gets the default).
        container.sync.postLocal(
            "Saved playlist \"$name\" (${playlist.size} entries)"
        )
    }
}
