package com.melderia.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Puts LocalSurfaceInk's rule in plain words: whatever theme is chosen, text over the video stays
 * white on see-through black.
 */
const val THEME_NOTE = "The player takes the theme too; what's written on the video stays white, on see-through black."

/** The theme the screens read; dark unless one is provided. */
val LocalPalette = staticCompositionLocalOf { Palettes.dark }

/** True on a surface that's always white or always black, whatever the theme — the player,
 *  which reads as a screen and not as the app. Text, glass and outlines on it stay in those
 *  two colours. */
val LocalSurfaceInk = staticCompositionLocalOf { false }

/** Provides [LocalSurfaceInk] as [on] to [content]. */
@Composable
fun SurfaceInk(on: Boolean = true, content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalSurfaceInk provides on, content = content)

/** The current theme's colours, read from [LocalPalette]. */
object AppColors {
    val accent: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.accent
    val ready: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.ready
    val notReady: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.notReady
    val error: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.error
    val text: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.text
    val textDim: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.textDim
    val surface: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.surface
    val surfaceHigh: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.surfaceHigh
    val onSurface: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.onSurface
}
