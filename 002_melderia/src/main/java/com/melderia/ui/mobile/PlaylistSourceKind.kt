package com.melderia.ui.mobile

/** Where a playlist row comes from. */
enum class PlaylistSourceKind { LOCAL, JELLYFIN, PLEX, URL, UNKNOWN }
