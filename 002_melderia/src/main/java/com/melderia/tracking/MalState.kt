/*
 * These are the states the MAL side can be in. The states declared after Idle each carry the
 * EpisodeInfo they concern. Matched, Unsure and Failed add the chosen entry, the candidate list or
 * a message.
 */
package com.melderia.tracking

import com.melderia.media.EpisodeInfo
import com.melderia.media.mal.MalAnime
import com.melderia.media.mal.MalMatch

sealed interface MalState {
    data object NotConfigured : MalState
    data object SignedOut : MalState
    data object Idle : MalState
    data class Ignored(val info: EpisodeInfo) : MalState
    data class Matching(val info: EpisodeInfo) : MalState
    data class Matched(
        val info: EpisodeInfo,
        val match: MalMatch,
        val entry: MalAnime,
    ) : MalState

    data class Unsure(
        val info: EpisodeInfo,
        val candidates: List<MalAnime>,
    ) : MalState

    data class Failed(val info: EpisodeInfo, val message: String) : MalState
}
