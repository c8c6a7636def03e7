/*
 * Removes the saved playlist with the given name from the settings store when invoked.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

class DeletePlaylistAction(private val container: AppContainer, private val playlistName: String) {
    suspend fun invoke() {
        container.settingsStore.deleteSavedPlaylist(playlistName)
    }
}
