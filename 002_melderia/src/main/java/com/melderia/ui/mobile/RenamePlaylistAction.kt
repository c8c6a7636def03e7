/*
 * Renames a saved playlist to the current rename text through the settings store.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState

import com.melderia.AppContainer

private class RenamePlaylistAction(
    private val container: AppContainer,
    private val id: String,
    private val renameTextDelegate: MutableState<String>,
    private val renamingIdDelegate: MutableState<String?>
) {
    suspend fun invoke() {
        val ok = container.settingsStore.renameSavedPlaylist(id, renameTextDelegate.value)
        // renamingId is cleared only on success, so after a failed rename it still holds this id.
        if (ok) renamingIdDelegate.value = null
    }
}
