package com.melderia.ui.theme

/**
 * The themes the user can choose among, each with its stored key, label
 * and description.
 */
enum class AppTheme(val key: String, val label: String, val description: String) {
    /**
     * Keys are what gets stored; changing one makes a saved choice stop matching and fall back to
     * DARK.
     */
    DARK("dark", "Dark", "Night blue, the app's own look"),
    NOIRE("noire", "Noire", "Dark purple"),
    MONOCHROME("monochrome", "Monochrome", "Black and white: true black, darkest on OLED screens"),
    LIGHT("light", "Light", "Light backgrounds and dark text"),
    EMBER("ember", "Ember", "Warm black and copper"),
    SNOW("snow", "Snow", "Dark slate and pale ice"),
    GRASS("grass", "Grass", "Leaf green"),
    SKY("sky", "Sky", "Bright blue"),
    SYSTEM("system", "Match the system", "Light or dark, as your device is set");

    /** @param systemDark whether the device runs the system in dark mode */
    fun palette(systemDark: Boolean): Palette = when (this) {
        DARK -> Palettes.dark
        NOIRE -> Palettes.noire
        MONOCHROME -> Palettes.monochrome
        LIGHT -> Palettes.light
        EMBER -> Palettes.ember
        SNOW -> Palettes.snow
        GRASS -> Palettes.grass
        SKY -> Palettes.sky
        // Only dark or light, never one of the other palettes.
        SYSTEM -> if (systemDark) Palettes.dark else Palettes.light
    }

    companion object {
        /**
         * Null or any unmatched key yields DARK, so a bad stored value never fails.
         */
        fun of(key: String?): AppTheme = entries.firstOrNull { it.key == key } ?: DARK
    }
}
