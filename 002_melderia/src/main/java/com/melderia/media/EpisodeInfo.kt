/*
 * Immutable value describing one episode; season, episode, year and malId may be null.
 */
package com.melderia.media

data class EpisodeInfo(
    val seriesName: String,
    val season: Int?,
    val episode: Int?,
    val year: Int? = null,
    val seriesKey: String,
    val malId: Int? = null  // MAL ID del anime
)
