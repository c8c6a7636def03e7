/*
 * Lists the sub-sheets the player can open, each with a display label, an icon and a short label.
 * The short label falls back to the full label unless one is given.
 */
package com.melderia.ui.mobile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/** The sub-sheets the player can open. */
internal enum class PlayerSheet(val label: String, val icon: ImageVector, val short: String = label) {
    /**
     * This is the only entry whose short label differs from its full label, so compact places show
     * "Playlist".
     */
    PLAYLIST("Shared playlist", Icons.AutoMirrored.Filled.PlaylistPlay, "Playlist"),
    ROOM("Room", Icons.Filled.Groups),
    CHAT("Chat", Icons.Filled.Forum),
    AUDIO("Audio", Icons.Filled.Audiotrack),
    SUBTITLES("Subtitles", Icons.Filled.Subtitles),
    VIDEO("Video", Icons.Filled.Tune),
    MAL("MyAnimeList", Icons.Filled.Bookmarks),
}
