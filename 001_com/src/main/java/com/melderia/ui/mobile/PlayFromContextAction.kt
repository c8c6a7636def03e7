/*
 * Closes the context menu first, then starts playback from this row's index in the playlist
 * through play.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState

import com.melderia.AppContainer

internal class PlayFromContextAction(
    private val index: Int,
    private val contextIndexState: MutableState<Int?>,
    private val playlist: List<String>,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        contextIndexState.value = null
        play(playlist, container, index)
    }
}
