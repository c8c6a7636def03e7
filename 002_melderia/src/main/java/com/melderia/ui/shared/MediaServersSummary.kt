package com.melderia.ui.shared

import com.melderia.media.jellyfin.JellyfinSession
import com.melderia.media.plex.PlexSession

/** The Home card's line for the signed-in servers, "Den · Plex Box"; empty when there are none. */
fun mediaServersSummary(jellyfin: List<JellyfinSession>, plex: List<PlexSession>): String =
    (jellyfin.map { it.serverName.ifBlank { it.serverUrl } } + plex.map { it.serverName }).joinToString(" · ")
