package com.melderia.player

/**
 * Reads the title/artist lines from mpv metadata, trying each key in order,
 * most trusted first.
 */
object MediaTags {
    /** [get] is a `getProperty`-shaped reader. Blank values mean absent. */
    fun title(get: (String) -> String?): String? = first(get, "Title", "title", "TITLE")

    /**
     * Album artist keys serve only as a fallback.
     */
    fun artist(get: (String) -> String?): String? = first(
        get,
        "Artist", "artist", "ARTIST",
        "Album_Artist", "album_artist", "ALBUMARTIST", "AlbumArtist")

    /**
     * Values are trimmed, and a blank one counts as absent so the next key is tried.
     */
    private fun first(get: (String) -> String?, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { get("metadata/by-key/$it")?.trim()?.takeIf(String::isNotEmpty) }
}
