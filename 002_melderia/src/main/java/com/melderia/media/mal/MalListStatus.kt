/*
 * Holds list-entry fields mapped to snake_case JSON keys by kotlinx.serialization, with defaults
 * filling absent keys, and resolves the raw status string to a MalStatus entry.
 */
package com.melderia.media.mal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MalListStatus(
    val status: String? = null,
    val score: Int = 0,
    @SerialName("num_episodes_watched") val watchedEpisodes: Int = 0,
    @SerialName("is_rewatching") val isRewatching: Boolean = false,
    @SerialName("num_times_rewatched") val timesRewatched: Int = 0,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("finish_date") val finishDate: String? = null,
) {
    /**
     * Recomputed on each access by scanning MalStatus entries; null when no entry's api value
     * equals status.
     */
    val statusValue: MalStatus? get() = MalStatus.entries.find { it.api == status }
}
