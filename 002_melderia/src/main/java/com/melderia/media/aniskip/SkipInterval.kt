package com.melderia.media.aniskip

import kotlinx.serialization.Serializable

/** Where an AniSkip result lies, in seconds from the start of the episode. */
@Serializable
internal data class SkipInterval(val startTime: Double, val endTime: Double)
