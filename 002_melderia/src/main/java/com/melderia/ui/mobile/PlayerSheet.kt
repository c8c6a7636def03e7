/*
 * Lists the sheets that can be opened inside the player, pairing each one with the text label and
 * Material icon used to present it.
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

/** In-player sheets. */
private enum class PlayerSheet(val label: String, val icon: ImageVector) {
    /**
     * Declaration order sets each entry's ordinal and the order of entries, so reordering these
     * changes any code that iterates over them or compares ordinals.
     */
    PLAYLIST("Shared playlist", Icons.AutoMirrored.Filled.PlaylistPlay),
    ROOM("Room", Icons.Filled.Groups),
    CHAT("Chat", Icons.Filled.Forum),
    AUDIO("Audio", Icons.Filled.Audiotrack),
    SUBTITLES("Subtitles", Icons.Filled.Subtitles),
    VIDEO("Video", Icons.Filled.Tune),
    MAL("MyAnimeList", Icons.Filled.Bookmarks),
}
