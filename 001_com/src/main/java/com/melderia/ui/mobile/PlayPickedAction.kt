/*
 * Turns a picked URI into a call to play, passing along the room flag, app container and
 * picked-state holder captured at construction.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState

import com.melderia.AppContainer

private class PlayPickedAction(
    private val inRoom: Boolean,
    private val container: AppContainer,
    private val picked: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(uri: String) {
        play(inRoom, container, picked, uri)
    }
}
