package com.melderia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState
import com.melderia.AppContainer
import com.melderia.ui.mobile.DesktopPip
import com.melderia.ui.mobile.DesktopPlayerInput

/**
 * Opens picture-in-picture when the window is minimized during playback (if enabled),
 * and closes it again on restore, bringing the player back if it was shown before.
 */
internal suspend fun watchMinimize(
    state: WindowState,
    container: AppContainer,
    fullscreen: Fullscreen,
    pipFromMinimize: MutableState<Boolean>,
    /** Brings the player screen back (the window host's navigation). */
    showPlayer: () -> Unit,
) {
    // Remembers whether the player screen was open when minimizing opened picture-in-picture, so
    // restoring can bring it back.
    var wasPlayerBeforeMinimize = false
    snapshotFlow { state.isMinimized }.collect { minimized ->
        val s = container.player.state.value
        val playing = s.fileLoaded && !s.paused
        // Needs no open picture-in-picture, a loaded file that is not paused, and the setting on;
        // otherwise minimizing does nothing here.
        if (minimized && !DesktopPip.open && playing &&
            container.settings.value.playback.pictureInPicture
        ) {
            wasPlayerBeforeMinimize = DesktopPlayerInput.input != null
            setPip(fullscreen, pipFromMinimize, true)
            // Marks this picture-in-picture as opened by minimizing, so restoring closes only that
            // kind.
            pipFromMinimize.value = true
        } else if (!minimized && pipFromMinimize.value) {
            setPip(fullscreen, pipFromMinimize, false)
            if (wasPlayerBeforeMinimize) showPlayer()
            wasPlayerBeforeMinimize = false
        }
    }
}
