package com.melderia.desktop

import androidx.compose.ui.window.FrameWindowScope
import com.melderia.ui.theme.Palette

/** Tint the OS title bar to match the palette's light or dark mode. */
internal fun applyTitleBarTheme(thisWindow: FrameWindowScope, palette: Palette) {
    // A dark title bar is requested whenever the palette is not light.
    thisWindow.window.useTitleBarTheme(!palette.isLight)
}
