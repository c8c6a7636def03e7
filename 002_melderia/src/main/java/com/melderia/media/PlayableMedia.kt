package com.melderia.media

/** Один файл внутри медиа. */
data class PlayableMedia(
    val itemId: String,
    val url: String,
    val fileName: String,
    val sizeBytes: Long,
    val durationSeconds: Double,
    val title: String,
    val sourceKey: String = "",
    val episode: EpisodeInfo? = null,
)
