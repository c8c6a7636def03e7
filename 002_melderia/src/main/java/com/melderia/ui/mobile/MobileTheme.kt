/*
 * Builds the phone Material 3 theme from the app's own palette and picks that palette from
 * settings. appPalette reads the settings flow and the system dark mode to choose a Palette, which
 * callers can pass to MobileTheme. MobileTheme maps the palette's colours onto a colour scheme and
 * republishes the palette through localPalette for the content.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melderia.AppContainer
import com.melderia.ui.theme.AppTheme
import com.melderia.ui.theme.Palette
import com.melderia.ui.theme.localPalette

/**
 * The app Material theme for phone chrome, **derived from the palette**: a light palette gives a light colour
 * scheme, otherwise a dark one. The palette is also provided to the content.
 */
@Composable
fun MobileTheme(palette: Palette = localPalette.current, content: @Composable () -> Unit) {
  // Both branches give the same palette colours to the same roles. The light or dark base only
  // decides the Material defaults for roles not set here, such as tertiary. Surface and background
  // share palette.background, while the container levels use surface and surfaceHigh.
  val colors = if (palette.isLight) lightColorScheme(
    primary = palette.accent, onPrimary = palette.onAccent, primaryContainer = palette.surfaceHigh, onPrimaryContainer = palette.text,
    secondary = palette.accent, secondaryContainer = palette.surfaceHigh, onSecondaryContainer = palette.text,
    background = palette.background, onBackground = palette.text,
    surface = palette.background, onSurface = palette.text,
    surfaceVariant = palette.surfaceHigh, onSurfaceVariant = palette.textDim,
    error = palette.error, outline = palette.textDim,
    surfaceContainer = palette.surface, surfaceContainerHigh = palette.surfaceHigh, surfaceContainerHighest = palette.surfaceHigh, surfaceContainerLow = palette.surface,
  ) else darkColorScheme(
    primary = palette.accent, onPrimary = palette.onAccent, primaryContainer = palette.surfaceHigh, onPrimaryContainer = palette.text,
    secondary = palette.accent, secondaryContainer = palette.surfaceHigh, onSecondaryContainer = palette.text,
    background = palette.background, onBackground = palette.text,
    surface = palette.background, onSurface = palette.text,
    surfaceVariant = palette.surfaceHigh, onSurfaceVariant = palette.textDim,
    error = palette.error, outline = palette.textDim,
    surfaceContainer = palette.surface, surfaceContainerHigh = palette.surfaceHigh, surfaceContainerHighest = palette.surfaceHigh, surfaceContainerLow = palette.surface,
  )
  // Providing the palette again keeps localPalette in step with the scheme. Content that reads
  // localPalette, or a nested MobileTheme called without an argument, then sees the palette passed
  // here.
  CompositionLocalProvider(localPalette provides palette) { MaterialTheme(colors, content = content) }
}

/** The currently-selected palette (from settings + system dark). */
@Composable
fun appPalette(container: AppContainer): Palette {
  // Collects only while the lifecycle is at least started, and recomposes callers whenever the
  // settings value changes.
  val settings by container.settings.collectAsStateWithLifecycle()
  // Reading isSystemInDarkTheme here also recomposes when the system dark mode setting flips.
  return AppTheme.of(settings.theme).palette(isSystemInDarkTheme())
}
