package com.melderia.media.subtitles

/**
 * One online subtitle search: the title words, the language (a two-letter code such as "en"),
 * and what is known of the file, so that a service can match the file itself.
 */
data class SubtitleSearchQuery(
    val query: String,
    val language: String,
    val season: Int? = null,
    val episode: Int? = null,
    /** The OpenSubtitles hash of the file ([OpenSubtitlesHash]), when it could be read. */
    val movieHash: String? = null,
    val movieByteSize: Long? = null,
    val fileName: String? = null,
)
