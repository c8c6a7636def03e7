package com.melderia.media.aniskip

import kotlinx.serialization.Serializable

/** AniSkip response listing the found skip intervals. */
@Serializable
internal data class SkipTimes(
    val found: Boolean = false,
    val results: List<SkipResult> = emptyList(),
)
