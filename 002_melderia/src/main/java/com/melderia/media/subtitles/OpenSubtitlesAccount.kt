package com.melderia.media.subtitles

import kotlinx.serialization.Serializable

/** An OpenSubtitles login: the API token and the user it belongs to. */
@Serializable
data class OpenSubtitlesAccount(
    val token: String,
    val userName: String? = null,
)
