package com.melderia.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider

const val THEME_NOTE = "The player takes the theme too; what's written on the video stays white, on see-through black."

/** The current palette; the dark one unless a theme provides another. */
val LocalPalette = staticCompositionLocalOf { Palettes.dark }

/** Whether the content below is marked by [SurfaceInk]; off by default. */
val LocalSurfaceInk = staticCompositionLocalOf { false }

/**
 * Provides [on] as [LocalSurfaceInk] to [content].
 */
@Composable
fun SurfaceInk(on: Boolean = true, content: @Composable () -> Unit) {
    // The innermost provider wins, so SurfaceInk(false) inside a marked area turns the mark off
    // again for its own content.
    CompositionLocalProvider(LocalSurfaceInk provides on, content = content)
}
