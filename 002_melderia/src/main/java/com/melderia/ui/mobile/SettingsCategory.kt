/*
 * Fixes the sections of the Settings surface as an enum. Each entry carries a title, a Material
 * icon vector and a one-line summary of what the section holds, and declaration order gives the
 * order of values().
 */
package com.melderia.ui.mobile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One category of app behavior, grouping the Settings surface into sections, each with a title,
 * an icon and a short summary.
 */
enum class SettingsCategory(
        val title: String,
        val icon: ImageVector,
        val summary: String,
    ) {
    /**
     * Each summary lists the section's topics as comma-separated phrases, and the entries below
     * follow the same form.
     */
    MEDIA("Media", Icons.Filled.VideoLibrary,
        "Media servers, media folders, sharing your files, where files are saved"),
    /**
     * The title spells out MyAnimeList, while RoomPanelTab uses the short label MAL for its tab.
     */
    MAL("MyAnimeList", Icons.Filled.Tv,
        "Your account and list updates"),
    SYNCING("Syncing", Icons.Filled.Sync,
        "Unpausing, catching up, readiness, playlists, chat, your device's name"),
    VOICE("Voice", Icons.Filled.Mic,
        "Room voice, auto-join, auto-mute, devices, volume, mic test, join/leave sounds"),
    PLAYBACK("Playback", Icons.Filled.PlayCircle,
        "Decoding, picture-in-picture, openings and endings, seeking, languages"),
    /**
     * The summary names five theme choices: dark, noire, monochrome, light, or following the
     * device setting.
     */
    APPEARANCE("Appearance", Icons.Filled.Palette,
        "Theme: dark, noire, monochrome, light, or as your device is set"),
    UPDATES("Updates", Icons.Filled.SystemUpdate,
        "Checking for and installing new versions"),
    ABOUT("About", Icons.Filled.Info,
        "Version, what's new, the manual, privacy, licenses"),
}
