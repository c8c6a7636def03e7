package com.melderia.ui.shared

/**
 * The kinds of homescreen card. [tag] is derived from the constant's name.
 */
enum class HomeCardKind {
    ROOM, NOW_PLAYING,
    SERVERS, NETWORK,
    LOCAL, PLAYER,
    ANIME, EXIT, MAL, ANILIST;

    /**
     * NOW_PLAYING gives "card_now_playing", so renaming a constant changes its tag.
     */
    val tag: String get() = "card_${name.lowercase()}"
}
