/*
 * Closes the context menu first, then calls playFromPlaylist on the playlist with the container
 * and this row's index.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState

import com.melderia.AppContainer

class PlayContextItemHandler(
    private val index: Int,
    private val contextIndex: MutableState<Int?>,
    private val playlist: List<String>,
    private val container: AppContainer
) : () -> Unit {
    override fun invoke() {
        contextIndex.value = null
        playlist.playFromPlaylist(container, index)
    }
}
