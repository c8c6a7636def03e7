package com.melderia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowPlacement
import com.melderia.ui.mobile.DesktopPip

/** The main window's fullscreen switch; it restores the placement the window had before. */
class Fullscreen {
    private var window: ComposeWindow? = null
    private var before = WindowPlacement.Floating

    fun attach(window: ComposeWindow) {
        this.window = window
    }

    val isFullscreen: Boolean get() = window?.placement == WindowPlacement.Fullscreen

    fun set(on: Boolean) {
        val w = window ?: return
        if (on == isFullscreen) return
        if (on) {
            before = w.placement
            w.placement = WindowPlacement.Fullscreen
        } else {
            w.placement = before
        }
    }
}

/** Fullscreen and picture-in-picture exclude each other: going fullscreen closes the PiP window. */
internal fun applyFullscreen(fullscreen: Fullscreen, pipFromMinimize: MutableState<Boolean>, on: Boolean) {
    if (on && DesktopPip.open) setPip(fullscreen, pipFromMinimize, false)
    fullscreen.set(on)
}

/**
 * Opens or closes the picture-in-picture window; opening it leaves fullscreen. A PiP opened or
 * closed here is no longer one that minimizing opened.
 */
internal fun setPip(fullscreen: Fullscreen, pipFromMinimize: MutableState<Boolean>, open: Boolean) {
    if (open) fullscreen.set(false)
    pipFromMinimize.value = false
    DesktopPip.open = open
}
