/*
 * Builds the Material3 theme for the mobile UI from the app's shared Palette. appPalette reads the
 * settings flow and resolves the chosen theme into a Palette. MobileTheme maps that palette's
 * slots onto Material color roles. It then republishes the palette and the icon-labels flag as
 * composition locals before wrapping the content in MaterialTheme.
 */
package com.melderia.ui.mobile

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.melderia.AppContainer
import com.melderia.ui.theme.AppTheme
import com.melderia.ui.theme.LocalIconLabels
import com.melderia.ui.theme.LocalPalette
import com.melderia.ui.theme.Palette

/**
 * Material3 color scheme for the mobile UI, derived from the shared [Palette].
 * Light palettes map onto a light Material scheme, all others onto a dark one.
 */
@Composable
fun MobileTheme(palette: Palette = LocalPalette.current, iconLabels: Boolean = LocalIconLabels.current, content: @Composable () -> Unit) {
    // Both branches assign the same roles, so only roles left unset here, such as tertiary, differ
    // between the light and dark Material defaults. Secondary reuses accent, and surface equals
    // background while the surfaceContainer roles take surface or surfaceHigh.
    val scheme: ColorScheme = if (palette.isLight) lightColorScheme(
        primary = palette.accent,
        onPrimary = palette.onAccent,
        primaryContainer = palette.surfaceHigh,
        onPrimaryContainer = palette.text,
        secondary = palette.accent,
        secondaryContainer = palette.surfaceHigh,
        onSecondaryContainer = palette.text,
        background = palette.background,
        onBackground = palette.text,
        surface = palette.background,
        onSurface = palette.text,
        surfaceVariant = palette.surfaceHigh,
        onSurfaceVariant = palette.textDim,
        error = palette.error,
        outline = palette.textDim,
        surfaceContainer = palette.surface,
        surfaceContainerHigh = palette.surfaceHigh,
        surfaceContainerHighest = palette.surfaceHigh,
        surfaceContainerLow = palette.surface,
    ) else darkColorScheme(
        primary = palette.accent,
        onPrimary = palette.onAccent,
        primaryContainer = palette.surfaceHigh,
        onPrimaryContainer = palette.text,
        secondary = palette.accent,
        secondaryContainer = palette.surfaceHigh,
        onSecondaryContainer = palette.text,
        background = palette.background,
        onBackground = palette.text,
        surface = palette.background,
        onSurface = palette.text,
        surfaceVariant = palette.surfaceHigh,
        onSurfaceVariant = palette.textDim,
        error = palette.error,
        outline = palette.textDim,
        surfaceContainer = palette.surface,
        surfaceContainerHigh = palette.surfaceHigh,
        surfaceContainerHighest = palette.surfaceHigh,
        surfaceContainerLow = palette.surface,
    )
    // Expose the resolved palette + icon-labels flag to the content, then map onto Material.
    CompositionLocalProvider(
        LocalPalette provides palette,
        LocalIconLabels provides iconLabels,
    ) {
        // The locals wrap MaterialTheme, so all content sees the palette passed here. A nested
        // MobileTheme called without arguments inherits it through its default parameters.
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/**
 * Resolves the currently chosen theme (honouring dark/light and the system setting) as
 * a [Palette].
 */
@Composable
fun appPalette(container: AppContainer): Palette {
    // Collection runs only while the lifecycle is at least STARTED, and each new settings value
    // recomposes the caller.
    val s by container.settings.collectAsStateWithLifecycle()
    // The current system dark flag is read during composition, so switching the system mode
    // recomposes and can yield a different palette for the same stored theme.
    return AppTheme.of(s.theme).palette(isSystemInDarkTheme())
}
