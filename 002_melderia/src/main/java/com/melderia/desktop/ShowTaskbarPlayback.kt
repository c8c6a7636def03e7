package com.melderia.desktop

import androidx.compose.ui.window.FrameWindowScope
import com.melderia.AppContainer

/** Show the player's playback on the OS taskbar entry of this window. */
internal suspend fun showTaskbarPlayback(thisWindow: FrameWindowScope, container: AppContainer) {
    // The player object itself is passed, not its current state value.
    thisWindow.window.showPlaybackOnTaskbar(container.player)
}
