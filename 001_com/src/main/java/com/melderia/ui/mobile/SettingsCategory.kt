/*
 * Defines eight settings categories, each pairing a display title with a filled Material icon and
 * a one-line summary of what that category holds. The enum carries only constant data, with no
 * methods or mutable state. The order of declaration sets each entry's ordinal and its position in
 * `entries` and `values()`.
 */
package com.melderia.ui.mobile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Every settings category: a heading, an icon, and a line saying what lives here, so
 * the hub answers "where is ...?" before anyone reads a list.
 */
enum class SettingsCategory(val title: String, val icon: ImageVector, val summary: String) {
    /**
     * Declared first, so its ordinal is 0. Moving entries changes their ordinals for anything that
     * iterates over them or stores them.
     */
    MEDIA(
        "Media", Icons.Filled.VideoLibrary,
        "Media servers, media folders, sharing your files, pre-downloading, where files are saved",
    ),
    ANIME(
        "Anime lists", Icons.Filled.Bookmarks,
        "MyAnimeList and AniList: your accounts and list updates",
    ),
    SYNCING(
        "Syncing", Icons.Filled.Sync,
        "Unpausing, catching up, readiness, playlists, chat, your device's name",
    ),
    VOICE(
        "Voice", Icons.Filled.Mic,
        "Room voice, auto-join, auto-mute, devices, volume, mic test, join/leave sounds",
    ),
    /**
     * Titles and summaries are literal English strings, not string resources.
     */
    PLAYBACK(
        "Playback", Icons.Filled.PlayCircle,
        "Decoding, picture-in-picture, openings and endings, seeking, languages",
    ),
    APPEARANCE("Appearance", Icons.Filled.Palette, "Theme and colours, labels under icons"),
    UPDATES("Updates", Icons.Filled.SystemUpdate, "Checking for and installing new versions"),
    /**
     * Declared last, so its ordinal is 7 and it is the final element of `entries`.
     */
    ABOUT("About", Icons.Filled.Info, "Version, what's new, the manual, privacy, licenses"),
}
