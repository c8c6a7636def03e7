/*
 * Sealed states for AniList tracking of an episode. Three carry nothing. Ignored, Matching,
 * Matched, Unsure and Failed each keep the episode's info, joined by the found match and entry,
 * the candidates, or a message.
 */
package com.melderia.tracking

import com.melderia.media.EpisodeInfo
import com.melderia.media.anilist.AniListAnime
import com.melderia.media.anilist.AniListMatch

/**
 * Being sealed, a when used as an expression over these states must cover all eight to be
 * exhaustive.
 */
sealed interface AniListState {
    data object NotConfigured : AniListState
    data object SignedOut : AniListState
    data object Idle : AniListState
    data class Ignored(val info: EpisodeInfo) : AniListState
    data class Matching(val info: EpisodeInfo) : AniListState
    data class Matched(
        val info: EpisodeInfo,
        val match: AniListMatch,
        val entry: AniListAnime,
    ) : AniListState

    /** The best match first, then the other candidates. */
    data class Unsure(
        val info: EpisodeInfo,
        val candidates: List<AniListAnime>,
    ) : AniListState

    data class Failed(val info: EpisodeInfo, val message: String) : AniListState
}
