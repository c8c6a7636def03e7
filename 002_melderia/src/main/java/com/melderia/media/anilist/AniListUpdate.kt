package com.melderia.media.anilist

import kotlinx.serialization.Serializable

/** AniList's MediaListStatus values. */
enum class AniListStatus { CURRENT, PLANNING, COMPLETED, DROPPED, PAUSED, REPEATING }

/** AniList's FuzzyDate: any part may be unknown. */
@Serializable
data class AniListDate(val year: Int? = null, val month: Int? = null, val day: Int? = null) {
    companion object {
        /** "2024-05-01" gives (2024, 5, 1); parts that are missing or not numbers stay null. */
        fun fromIso(iso: String): AniListDate {
            val parts = iso.trim().split('-')
            return AniListDate(
                parts.getOrNull(0)?.toIntOrNull(),
                parts.getOrNull(1)?.toIntOrNull(),
                parts.getOrNull(2)?.toIntOrNull(),
            )
        }
    }
}

/** A change to one list entry; null fields are left as they are. */
@Serializable
data class AniListUpdate(
    val status: AniListStatus? = null,
    val progress: Int? = null,
    val repeat: Int? = null,
    val startedAt: AniListDate? = null,
    val completedAt: AniListDate? = null,
)

/** An update that could not be sent yet, kept until the next try. */
@Serializable
data class AniListQueued(val mediaId: Int, val update: AniListUpdate)
