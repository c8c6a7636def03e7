package com.melderia.ui.shared

import com.melderia.sync.RoomSkip

/** Skipping when watching alone */
internal const val SKIP_ALONE_TITLE = "Skip openings and endings when watching alone"
internal const val SKIP_ALONE_SUBTITLE =
    "Found from the file's chapters, your media server's markers, AniSkip for anime or, when " +
        "listening is on, the episodes' sound. In a room, the room's setting decides"

/** The Skip button shown at openings and endings */
internal const val SKIP_BUTTON_TITLE = "Show a Skip button at openings and endings"
internal const val SKIP_BUTTON_SUBTITLE =
    "For 3 seconds as one starts, when it isn't skipped automatically"

/** The audio fingerprinting, for what nothing else knows */
internal const val DETECT_SKIPS_TITLE = "Find openings and endings by listening"
internal const val DETECT_SKIPS_SUBTITLE =
    "When nothing else knows them, the sound of the episode is compared with the episodes " +
        "before and after it, which takes a little while the first time"

/** The same listening, on mobile data too */
internal const val DETECT_ANY_NETWORK_TITLE = "Also listen on mobile data"
internal const val DETECT_ANY_NETWORK_SUBTITLE =
    "Jellyfin and Plex episodes are otherwise only listened to on Wi-Fi or Ethernet: it " +
        "downloads part of each one"

/** The room's own skip setting */
internal const val ROOM_SKIP_TITLE = "Skip openings and endings"

/** Whose call skipping is in the room, and whether they may change it */
internal fun roomSkipSubtitle(skip: RoomSkip): String = when {
    // Order matters: a server-local choice is checked first, and who set it is only named for
    // users who may change it.
    !skip.shared -> "Your choice on this server: when you skip, the room jumps with you"
    !skip.canChange -> "For everyone in the room · only room operators can change it"
    // With on true, it reads "turned on by " followed by setBy exactly as given.
    skip.setBy != null ->
        "For everyone in the room · turned ${if (skip.on) "on" else "off"} by ${skip.setBy}"
    else -> "For everyone in the room"
}
