package com.melderia.media

/** Репорт о состоянии воспроизведения. */
data class PlaybackReport(
    val itemId: String,
    val sessionId: String,
    val state: ReportState,
    val positionSeconds: Double,
    val durationSeconds: Double,
    val markWatched: Boolean = false,
)
