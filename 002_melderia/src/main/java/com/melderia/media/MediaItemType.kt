package com.melderia.media

/** Broad classification of an item. */
enum class MediaItemType {
    LIBRARY, FOLDER,
    SERIES, SEASON, EPISODE,
    MOVIE,
    VIDEO,
    ARTIST, ALBUM, TRACK,
    /**
     * Fallback for items that match none of the other kinds.
     */
    OTHER
}
