package com.melderia.media.anilist

import kotlinx.serialization.Serializable

/**
 * An AniList anime. [episodes] is 0 when unknown; [listEntry] is the viewer's entry, null when
 * it is on no list or nobody is signed in.
 */
data class AniListAnime(
    val id: Int,
    val idMal: Int?,
    val title: String,
    val episodes: Int,
    val listEntry: AniListEntryStatus?,
    /** The other names it goes by: English, native and synonyms. */
    val synonyms: List<String> = emptyList(),
    /** AniList's MediaFormat, e.g. "TV", "MOVIE" or "ONA". */
    val format: String? = null,
    val year: Int? = null,
)

/** One list entry as AniList keeps it; defaults let null or missing fields decode. */
@Serializable
data class AniListEntryStatus(
    val id: Int = 0,
    val status: String? = null,
    val progress: Int = 0,
    val repeat: Int = 0,
    val startedAt: AniListDate? = null,
    val completedAt: AniListDate? = null,
) {
    /** Null when status is absent or no AniListStatus. */
    val statusValue: AniListStatus? get() = AniListStatus.entries.find { it.name == status }
}
