package com.melderia.desktop

import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import com.melderia.player.Player
import java.awt.Taskbar
import java.awt.Window
import javax.swing.RootPaneContainer

/**
 * Asks the system for a dark or light title bar: the window appearance on macOS, the DWM
 * immersive dark mode attribute on Windows. Elsewhere the window manager draws the title bar.
 */
internal fun Window.useTitleBarTheme(dark: Boolean) {
    val os = System.getProperty("os.name").lowercase()
    when {
        os.startsWith("mac") -> (this as? RootPaneContainer)?.rootPane
            ?.putClientProperty("apple.awt.windowAppearance", if (dark) "NSAppearanceNameDarkAqua" else "NSAppearanceNameAqua")
        os.startsWith("windows") -> runCatching {
            val value = Memory(4).apply { setInt(0, if (dark) 1 else 0) }
            // DWMWA_USE_IMMERSIVE_DARK_MODE = 20
            Function.getFunction("dwmapi", "DwmSetWindowAttribute")
                .invokeInt(arrayOf(Native.getWindowPointer(this), 20, value, 4))
        }
    }
}

/**
 * Shows the player's progress on this window's taskbar entry (paused, playing or none) where the
 * system's taskbar supports it; elsewhere it returns at once.
 */
internal suspend fun Window.showPlaybackOnTaskbar(player: Player) {
    if (!Taskbar.isTaskbarSupported()) return
    val taskbar = Taskbar.getTaskbar()
    if (!taskbar.isSupported(Taskbar.Feature.PROGRESS_STATE_WINDOW)) return
    player.state.collect { s ->
        val state = when {
            !s.fileLoaded || s.duration <= 0 -> Taskbar.State.OFF
            s.paused -> Taskbar.State.PAUSED
            else -> Taskbar.State.NORMAL
        }
        taskbar.setWindowProgressState(this, state)
        if (state != Taskbar.State.OFF && taskbar.isSupported(Taskbar.Feature.PROGRESS_VALUE_WINDOW)) {
            taskbar.setWindowProgressValue(this, (s.position * 100 / s.duration).toInt().coerceIn(0, 100))
        }
    }
}
