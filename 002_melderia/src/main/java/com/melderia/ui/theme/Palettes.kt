/*
 * Defines one fixed Palette per theme, each colour an ARGB hex literal whose first byte is alpha.
 * AppTheme.palette returns one of these shared instances, and SYSTEM chooses between dark and
 * light by the device setting. In every palette all colours are opaque (alpha FF) except scrim,
 * which stays see-through so content beneath it still shows.
 */
package com.melderia.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each property is built once, on first access to the object. A palette added here is never shown
 * until an AppTheme entry maps to it in palette.
 */
object Palettes {

    /**
     * The fallback palette: LocalPalette starts with it, AppTheme.of returns DARK for a null or
     * unknown key, and SYSTEM uses it when the device is dark. Its onSurface and onSurfaceDim
     * repeat text and textDim, so text looks the same on surfaces as on the background.
     */
    val dark = Palette(
        isLight = false,
        background = Color(0xFF0E1116),
        surface = Color(0xFF171B22),
        surfaceHigh = Color(0xFF212733),
        accent = Color(0xFF3DA5F4),
        onAccent = Color(0xFF04121F),
        text = Color(0xFFE8ECF2),
        textDim = Color(0xFF9AA4B2),
        ready = Color(0xFF4CC38A),
        notReady = Color(0xFFFFB74D),
        error = Color(0xFFEF5350),
        scrim = Color(0xCC000000),
        onSurface = Color(0xFFE8ECF2),
        onSurfaceDim = Color(0xFF9AA4B2),
    )

    /** The same text and status colours as [dark], on purple rather than blue. */
    val noire = Palette(
        isLight = false,
        background = Color(0xFF100C16),
        surface = Color(0xFF1A1522),
        surfaceHigh = Color(0xFF261E33),
        accent = Color(0xFFA970FF),
        onAccent = Color(0xFF12051F),
        text = Color(0xFFE8ECF2),
        textDim = Color(0xFF9AA4B2),
        ready = Color(0xFF4CC38A),
        notReady = Color(0xFFFFB74D),
        error = Color(0xFFEF5350),
        scrim = Color(0xCC000000),
        onSurface = Color(0xFFE8ECF2),
        onSurfaceDim = Color(0xFF9AA4B2),
    )

    /** True black backgrounds with greys and near-white text. */
    val monochrome = Palette(
        isLight = false,
        background = Color(0xFF000000),
        surface = Color(0xFF0D0D0D),
        surfaceHigh = Color(0xFF1C1C1C),
        accent = Color(0xFFF2F2F2),
        onAccent = Color(0xFF000000),
        text = Color(0xFFF5F5F5),
        textDim = Color(0xFF8E8E8E),
        ready = Color(0xFF7FD1A6),
        notReady = Color(0xFFE6C47A),
        error = Color(0xFFF07A78),
        scrim = Color(0xE6000000),
        onSurface = Color(0xFFF5F5F5),
        onSurfaceDim = Color(0xFF8E8E8E),
    )

    /**
     * The only palette with isLight true, and SYSTEM returns it when the device is not dark. Its
     * scrim alpha 0x99 (153 of 255, about 60%) is lighter than the 0xCC (about 80%) most others
     * use. Its status colours are deeper so they read on near-white.
     */
    val light = Palette(
        isLight = true,
        background = Color(0xFFF3F5F8),
        surface = Color(0xFFFFFFFF),
        surfaceHigh = Color(0xFFE4E8EE),
        accent = Color(0xFF1668C7),
        onAccent = Color(0xFFFFFFFF),
        text = Color(0xFF12161C),
        textDim = Color(0xFF5A6472),
        ready = Color(0xFF1B8A55),
        notReady = Color(0xFFB86800),
        error = Color(0xFFC62828),
        scrim = Color(0x99000000),
        onSurface = Color(0xFF12161C),
        onSurfaceDim = Color(0xFF5A6472),
    )

    /** Warm blacks with copper as the accent. */
    val ember = Palette(
        isLight = false,
        background = Color(0xFF14110E),
        surface = Color(0xFF1E1914),
        surfaceHigh = Color(0xFF2C241C),
        accent = Color(0xFFE39A4A),
        onAccent = Color(0xFF1A1006),
        text = Color(0xFFF3EBE3),
        textDim = Color(0xFFA89888),
        ready = Color(0xFF4CC38A),
        notReady = Color(0xFFFFB74D),
        error = Color(0xFFEF5350),
        scrim = Color(0xCC000000),
        onSurface = Color(0xFFF3EBE3),
        onSurfaceDim = Color(0xFFA89888),
    )

    /** Slate backgrounds with pale ice surfaces, which take dark text. */
    val snow = Palette(
        isLight = false,
        background = Color(0xFF75898A),
        surface = Color(0xFFD1E4E6),
        surfaceHigh = Color(0xFF879FA1),
        accent = Color(0xFF75898A),
        onAccent = Color(0xFFFFFFFF),
        text = Color(0xFFFFFFFF),
        textDim = Color(0xFFE7F1F2),
        ready = Color(0xFF1B8A55),
        notReady = Color(0xFFB86800),
        error = Color(0xFFC62828),
        scrim = Color(0xCC000000),
        onSurface = Color(0xFF1C2829),
        onSurfaceDim = Color(0xFF3A4C4E),
    )

    /**
     * Surfaces here are darker than the background, and surfaceHigh darker still (0x2E4C1B under
     * 0x3D6424 under 0x538532), so raised layers step down rather than up. The status colours are
     * pale tints so they stand out on green.
     */
    val grass = Palette(
        isLight = false,
        background = Color(0xFF538532),
        surface = Color(0xFF3D6424),
        surfaceHigh = Color(0xFF2E4C1B),
        accent = Color(0xFFC6EF84),
        onAccent = Color(0xFF14240A),
        text = Color(0xFFFFFFFF),
        textDim = Color(0xFFE8F2DC),
        ready = Color(0xFFB6E8C4),
        notReady = Color(0xFFFFE0A3),
        error = Color(0xFFFFB4B0),
        scrim = Color(0xCC000000),
        onSurface = Color(0xFFFFFFFF),
        onSurfaceDim = Color(0xFFE8F2DC),
    )

    /**
     * As in grass, the surfaces step darker than the bright background. The accent is plain white,
     * so onAccent is a deep blue that reads on it.
     */
    val sky = Palette(
        isLight = false,
        background = Color(0xFF41B1E9),
        surface = Color(0xFF1872A8),
        surfaceHigh = Color(0xFF125E8C),
        accent = Color(0xFFFFFFFF),
        onAccent = Color(0xFF083048),
        text = Color(0xFFFFFFFF),
        textDim = Color(0xFFE7F4FC),
        ready = Color(0xFFD8FFE8),
        notReady = Color(0xFFFFE7B8),
        error = Color(0xFFFFD0CD),
        scrim = Color(0xCC000000),
        onSurface = Color(0xFFFFFFFF),
        onSurfaceDim = Color(0xFFE7F4FC),
    )
}
