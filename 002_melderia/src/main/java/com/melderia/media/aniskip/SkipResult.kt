package com.melderia.media.aniskip

import com.melderia.media.SkipSegment
import kotlin.math.abs
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One OP/ED interval. Times are seconds from the start of the episode. */
@Serializable
internal data class SkipResult(
    val interval: SkipInterval,
    @SerialName("skipType") val type: String, // only "op" and "ed" are mapped to segments
    @SerialName("episodeLength") val episodeLength: Double = 0.0,
) {
    /**
     * Maps to a [SkipSegment], or null when the type is neither "op" nor "ed",
     * the durations disagree, or the clamped segment is unusable.
     */
    fun segment(playerDurationSeconds: Double): SkipSegment? {
        val kind = when (type) {
            "op" -> SkipSegment.Kind.OPENING
            "ed" -> SkipSegment.Kind.ENDING
            else -> return null // other skip types are not mapped
        }
        // Verify AniSkip measured the same episode we're playing — guards against
        // mismatched-episode timestamps. Skipped if either duration is unknown.
        if (playerDurationSeconds > 0 && episodeLength > 0) {
            // Example: an episodeLength of 1420 against a 1426-second player gives a delta of 6,
            // which exceeds 5, so the result is dropped.
            if (abs(episodeLength - playerDurationSeconds) > MAX_DURATION_DELTA_SECONDS) return null
        }
        val start = interval.startTime.coerceAtLeast(0.0)
        // The end is kept unclamped when the player duration is unknown.
        val end = if (playerDurationSeconds > 0) interval.endTime.coerceAtMost(playerDurationSeconds) else interval.endTime
        // Clamping can shrink a segment. A start of 1419.5 with its end clamped to 1420 leaves 0.5
        // seconds, under the 1-second minimum, so null is returned.
        if (end - start < MIN_SEGMENT_SECONDS || (playerDurationSeconds > 0 && start >= playerDurationSeconds)) return null
        return SkipSegment(kind, start, end)
    }

    companion object {
        private const val MAX_DURATION_DELTA_SECONDS = 5.0
        private const val MIN_SEGMENT_SECONDS = 1.0
    }
}
