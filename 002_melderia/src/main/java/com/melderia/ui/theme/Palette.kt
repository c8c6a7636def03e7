package com.melderia.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** The colours one theme paints with. */
@Immutable
data class Palette(
    val isLight: Boolean,
    val background: Color,
    val surface: Color,
    val surfaceHigh: Color,
    val accent: Color,
    val onAccent: Color,
    val text: Color,
    val textDim: Color,
    val ready: Color,
    val notReady: Color,
    val error: Color,
    val scrim: Color,
    val onSurface: Color,
    val onSurfaceDim: Color,
)
