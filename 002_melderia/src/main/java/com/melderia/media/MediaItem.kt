package com.melderia.media

/** One entry of a media server's catalogue: a library, folder, series, season, episode, film… */
data class MediaItem(
    val id: String,
    val name: String,
    val type: MediaItemType,
    /** The [MediaSource.key] of the server that holds it. */
    val sourceKey: String,
    val seriesName: String? = null,
    val seriesId: String? = null,
    /** Episode number, or season number for a season. */
    val indexNumber: Int? = null,
    /** Season number of an episode. */
    val parentIndexNumber: Int? = null,
    val year: Int? = null,
    /** The file's name, for items that are one file. */
    val fileName: String? = null,
    val played: Boolean = false,
    /** A library's kind as the server names it, e.g. "tvshows" or "movies". */
    val collectionType: String? = null,
) {
    /** Unique across servers. */
    val uniqueKey: String get() = "$sourceKey/$id"

    /** An episode as "S1:E2 · name"; anything else by its name. */
    val displayTitle: String
        get() = if (type != MediaItemType.EPISODE || indexNumber == null) name
        else (parentIndexNumber?.let { "S$it:" } ?: "") + "E$indexNumber · $name"
}
