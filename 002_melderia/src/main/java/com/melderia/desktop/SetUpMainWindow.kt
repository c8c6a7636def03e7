package com.melderia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.melderia.AppContainer
import com.melderia.ui.mobile.DesktopPip
import com.melderia.ui.mobile.DesktopPlayerInput
import java.awt.Dimension
import java.awt.Window

/**
 * One-time wiring of the main window: player input callbacks, minimum size,
 * fullscreen handling, window dragging, the picture-in-picture toggle and the
 * window icons.
 */
internal fun setUpMainWindow(
    thisWindow: FrameWindowScope,
    fullscreen: Fullscreen,
    container: AppContainer,
    mainWindow: MutableState<Window?>,
    pipFromMinimize: MutableState<Boolean>,
    state: WindowState,
) {
    // Announcements go to the player's on-screen text with a duration argument of 1000.
    DesktopPlayerInput.announce = { text -> container.player.showText(text, 1000) }
    // Zoom centres on the pointer's fractional position, or on the middle of the view (0.5, 0.5)
    // when there is no pointer.
    DesktopPlayerInput.zoomAt = { delta ->
        val (fx, fy) = DesktopPlayerInput.pointerFraction ?: (0.5 to 0.5)
        container.playback.zoomAt(delta, fx, fy)
    }
    thisWindow.window.minimumSize = Dimension(800, 520)
    fullscreen.attach(thisWindow.window)
    mainWindow.value = thisWindow.window
    DesktopPlayerInput.toggleFullscreen = {
        applyFullscreen(fullscreen, pipFromMinimize, !fullscreen.isFullscreen)
    }
    // Dragging only moves a floating window that is not in fullscreen.
    DesktopPlayerInput.moveWindow = { dx, dy ->
        if (!fullscreen.isFullscreen && state.placement == WindowPlacement.Floating) {
            // dx and dy are offsets from the current location, not absolute coordinates.
            thisWindow.window.setLocation(thisWindow.window.x + dx, thisWindow.window.y + dy)
        }
    }
    // The toggle follows whether a picture-in-picture window is open, whatever opened it.
    DesktopPip.toggle = { setPip(fullscreen, pipFromMinimize, !DesktopPip.open) }
    // Missing icons are not fatal.
    runCatching {
        // Any failure while loading or setting the icons is swallowed.
        thisWindow.window.iconImages = LaunchUpdateWindow.windowIcons()
    }
}
