package com.melderia.media.subtitles

/** One subtitle file a service offers; [ref] is what its download needs (a file id or a link). */
data class SubtitleSearchResult(
    /** Unique across services. */
    val id: String,
    val provider: SubtitleProvider,
    val releaseName: String,
    val language: String,
    val hearingImpaired: Boolean,
    val downloads: Int,
    /** The service matched the file's hash, so the timing fits this very file. */
    val exactHashMatch: Boolean,
    val ref: String,
)
