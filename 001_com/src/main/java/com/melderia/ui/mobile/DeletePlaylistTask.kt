/*
 * Deletes the named saved playlist through the container's settings store; run must be called from
 * a coroutine.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer

class DeletePlaylistTask(
    private val container: AppContainer,
    private val playlistName: String,
) {
    suspend fun run() {
        container.settingsStore.deleteSavedPlaylist(playlistName)
    }
}
