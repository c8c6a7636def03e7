/*
 * Models a partial list-entry update whose null fields are left out, and turns it into form
 * key/value pairs; restoring builds one that mirrors an existing MalListStatus.
 */
package com.melderia.media.mal

import kotlinx.serialization.Serializable

@Serializable
data class MalListUpdate(
    val status: MalStatus? = null,
    val score: Int? = null,
    val watchedEpisodes: Int? = null,
    val isRewatching: Boolean? = null,
    val timesRewatched: Int? = null,
    val startDate: String? = null,
    val finishDate: String? = null
) {
    /**
     * Values are clamped before sending, so a score of 12 becomes "10" and -3 episodes becomes
     * "0"; dates pass through unchanged, and status is sent as its api string.
     */
    fun formFields(): List<Pair<String, String>> = listOfNotNull(
        status?.let { "status" to it.api },
        score?.let { "score" to it.coerceIn(0, 10).toString() },
        watchedEpisodes?.let { "num_watched_episodes" to it.coerceAtLeast(0).toString() },
        isRewatching?.let { "is_rewatching" to it.toString() },
        timesRewatched?.let { "num_times_rewatched" to it.coerceAtLeast(0).toString() },
        startDate?.let { "start_date" to it },
        finishDate?.let { "finish_date" to it }
    )

    companion object {
        // Fields that are null in the source stay null, so formFields leaves them out.
        fun restoring(status: MalListStatus): MalListUpdate =
            MalListUpdate(
                status = status.statusValue,
                score = status.score,
                watchedEpisodes = status.watchedEpisodes,
                isRewatching = status.isRewatching,
                timesRewatched = status.timesRewatched,
                startDate = status.startDate,
                finishDate = status.finishDate
            )
    }
}
